/*
 * Defines one GraphQL query that looks up users by username, in the form the Apollo runtime
 * expects: the operation supplies its document, id and variables, composes the request body, and
 * parses the response. A query is built either directly or through Builder, and both reject a null
 * username. Variables writes that single argument into the request and also exposes it as a map.
 * Parsing goes through Data.DataMapper, which reads the users list and hands each element to
 * UserItem.UserItemMapper. The $responseFields arrays fix the field names and order used for
 * reading and for writing back through the marshallers.
 */
package it.braneno;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;

import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import schema.CustomType;

/**
 * Data serves as both the raw and the wrapped result type, which is why wrapData returns its
 * argument unchanged.
 */
public final class UserQuery implements Query<UserQuery.Data, UserQuery.Data, UserQuery.Variables> {
  /**
   * Returned by operationId(). OperationRequestBodyComposer uses it only when a request is
   * composed with autoPersistQueries set, which the default composeRequestBody overloads never do.
   */
  public static final String OPERATION_ID = "613a2657b507e29a569872fa453e3e2c83b574dddd99c269970873f685575834";

  /**
   * Minified once, when the class loads. Every selected field, __typename included, must keep the
   * name used in UserItem.$responseFields, because the mapper reads the response by those names
   * and four of them are required.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "query User($username: String!) {\n"
      + "  users(username: $username) {\n"
      + "    __typename\n"
      + "    id\n"
      + "    firstName\n"
      + "    lastName\n"
      + "    username\n"
      + "    email\n"
      + "    role\n"
      + "  }\n"
      + "}"
  );

  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "User";
    }
  };

  private final Variables variables;

  /**
   * Utils.checkNotNull throws on a null username, so no query can exist without its single
   * required argument.
   */
  public UserQuery(String username) {
    Utils.checkNotNull(username, "username == null");
    variables = new Variables(username);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public Data wrapData(Data data) {
    return data;
  }

  @Override
  public Variables variables() {
    return variables;
  }

  /**
   * Creates a fresh mapper on each call. The mapper keeps no per-response state, so the cost is
   * only an allocation.
   */
  @Override
  public ResponseFieldMapper<Data> responseFieldMapper() {
    return new Data.DataMapper();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Both default overloads pass autoPersistQueries false and withQueryDocument true, so the full
   * document text is sent. Only the three-argument form can change that.
   */
  @Override
  public ByteString composeRequestBody() {
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  /**
   * Every other parse overload ends up here: a ByteString is wrapped in an okio Buffer, and a
   * missing adapter set becomes ScalarTypeAdapters.DEFAULT.
   */
  @Override
  public Response<Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<Data> parse(BufferedSource source) throws IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<Data> parse(ByteString response, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    return parse(new Buffer().write(response), scalarTypeAdapters);
  }

  @Override
  public Response<Data> parse(ByteString response) throws IOException {
    return parse(response, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  /**
   * username may be set to null on the builder. The null check happens only in build(), and the
   * constructor then repeats it.
   */
  public static final class Builder {
    private String username;

    Builder() {
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public UserQuery build() {
      Utils.checkNotNull(username, "username == null");
      return new UserQuery(username);
    }
  }

  /**
   * Holds the one argument twice, as the field the marshaller writes and as an entry in valueMap.
   * Both are set once in the constructor, so they cannot drift apart.
   */
  public static final class Variables extends Operation.Variables {
    private final String username;

    /**
     * transient leaves the map out of serialization, and LinkedHashMap keeps insertion order for
     * anyone iterating valueMap().
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(String username) {
      this.username = username;
      this.valueMap.put("username", username);
    }

    public String username() {
      return username;
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          writer.writeString("username", username);
        }
      };
    }

    @Override
    public Map<String, Object> valueMap() {
      // Returns a read-only view of the live map, not a copy; any attempt to modify it throws
      // UnsupportedOperationException.
      return Collections.unmodifiableMap(valueMap);
    }
  }

  public static class Data implements Operation.Data {
    /**
     * One list field named users, whose username argument refers to the query variable rather than
     * a literal value; the true flag makes the list nullable. Both the marshaller and DataMapper
     * use index 0.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forList("users", "users", new UnmodifiableMapBuilder<String, Object>(1)
        .put("username", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "username")
        .build())
      .build(), true, Collections.emptyList())
    };

    /**
     * May be null when the response has no users list, since the field is declared nullable.
     * equals and hashCode handle that case.
     */
    final List<UserItem> users;

    /**
     * The three memo fields are volatile but unlocked. Two threads may both compute a value, which
     * is harmless because the final fields give the same result every time.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(List<UserItem> users) {
      this.users = users;
    }

    public List<UserItem> users() {
      return this.users;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeList($responseFields[0], users, new ResponseWriter.ListWriter() {
            @Override
            public void write(List value, ResponseWriter.ListItemWriter listItemWriter) {
              // The raw List is cast back to UserItem elements, and each one is written through
              // its own marshaller in list order.
              for (UserItem $item : (List<UserItem>) value) {
                listItemWriter.writeObject($item.marshaller());
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
          + "users=" + users
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      // Matches on the users list only, null-safely, so two Data objects whose users are both null
      // are equal.
      if (o instanceof Data) {
        Data that = (Data) o;
        return ((this.users == null) ? (that.users == null) : this.users.equals(that.users));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Seeds with 1 and mixes in the list's hash. With users null this gives h = 1 * 1000003 ^ 0
      // = 1000003. $hashCodeMemoized is written after $hashCode, so a thread that sees the flag
      // also sees the value.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= (users == null) ? 0 : users.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class DataMapper implements ResponseFieldMapper<Data> {
      /**
       * One stateless item mapper is shared by every element and every map call on this
       * DataMapper.
       */
      final UserItem.UserItemMapper userItemFieldMapper = new UserItem.UserItemMapper();

      @Override
      public Data map(ResponseReader reader) {
        // Reads the users list and turns each element into a UserItem through the nested object
        // reader.
        final List<UserItem> users = reader.readList($responseFields[0], new ResponseReader.ListReader<UserItem>() {
          @Override
          public UserItem read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readObject(new ResponseReader.ObjectReader<UserItem>() {
              @Override
              public UserItem read(ResponseReader reader) {
                return userItemFieldMapper.map(reader);
              }
            });
          }
        });
        return new Data(users);
      }
    }
  }

  public static class UserItem {
    /**
     * Order matters, because marshaller and UserItemMapper address these entries by index 0 to 6.
     * __typename, id, username and email are required (false), while firstName, lastName and role
     * are nullable (true). id is read as the custom ID type.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forCustomType("id", "id", null, false, CustomType.ID, Collections.emptyList()),
      ResponseField.forString("firstName", "firstName", null, true, Collections.emptyList()),
      ResponseField.forString("lastName", "lastName", null, true, Collections.emptyList()),
      ResponseField.forString("username", "username", null, false, Collections.emptyList()),
      ResponseField.forString("email", "email", null, false, Collections.emptyList()),
      ResponseField.forString("role", "role", null, true, Collections.emptyList())
    };

    final String __typename;

    final String id;

    final String firstName;

    final String lastName;

    final String username;

    final String email;

    final String role;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * The four required values throw on null, so every UserItem has them; the three optional ones
     * are stored as given.
     */
    public UserItem(String __typename, String id, String firstName, String lastName, String username, String email, String role) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.id = Utils.checkNotNull(id, "id == null");
      this.firstName = firstName;
      this.lastName = lastName;
      this.username = Utils.checkNotNull(username, "username == null");
      this.email = Utils.checkNotNull(email, "email == null");
      this.role = role;
    }

    public String __typename() {
      return this.__typename;
    }

    public String id() {
      return this.id;
    }

    public String firstName() {
      return this.firstName;
    }

    public String lastName() {
      return this.lastName;
    }

    public String username() {
      return this.username;
    }

    public String email() {
      return this.email;
    }

    public String role() {
      return this.role;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // id is written through writeCustom with the ID custom type, matching how the mapper
          // reads it, rather than as a plain string.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
          writer.writeString($responseFields[2], firstName);
          writer.writeString($responseFields[3], lastName);
          writer.writeString($responseFields[4], username);
          writer.writeString($responseFields[5], email);
          writer.writeString($responseFields[6], role);
        }
      };
    }

    @Override
    public String toString() {
      // Built once and cached. The fields are final, so the cached text never goes stale.
      if ($toString == null) {
        $toString = "User{"
          + "__typename=" + __typename + ", "
          + "id=" + id + ", "
          + "firstName=" + firstName + ", "
          + "lastName=" + lastName + ", "
          + "username=" + username + ", "
          + "email=" + email + ", "
          + "role=" + role
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof UserItem) {
        UserItem that = (UserItem) o;
        // Required fields are compared directly because the constructor guarantees they are
        // non-null; the optional ones use null-safe comparisons.
        return this.__typename.equals(that.__typename)
          && this.id.equals(that.id)
          && ((this.firstName == null) ? (that.firstName == null) : this.firstName.equals(that.firstName))
          && ((this.lastName == null) ? (that.lastName == null) : this.lastName.equals(that.lastName))
          && this.username.equals(that.username)
          && this.email.equals(that.email)
          && ((this.role == null) ? (that.role == null) : this.role.equals(that.role));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Multiplies by 1000003 before each XOR so that field order affects the result; a null
      // optional field contributes 0.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= id.hashCode();
        h *= 1000003;
        h ^= (firstName == null) ? 0 : firstName.hashCode();
        h *= 1000003;
        h ^= (lastName == null) ? 0 : lastName.hashCode();
        h *= 1000003;
        h ^= username.hashCode();
        h *= 1000003;
        h ^= email.hashCode();
        h *= 1000003;
        h ^= (role == null) ? 0 : role.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class UserItemMapper implements ResponseFieldMapper<UserItem> {
      @Override
      public UserItem map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // The cast to String relies on the scalar adapter for CustomType.ID producing a String.
        final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String firstName = reader.readString($responseFields[2]);
        final String lastName = reader.readString($responseFields[3]);
        final String username = reader.readString($responseFields[4]);
        final String email = reader.readString($responseFields[5]);
        final String role = reader.readString($responseFields[6]);
        // A null in any required field makes the constructor throw here. The exception propagates
        // out of map instead of yielding a partial item.
        return new UserItem(__typename, id, firstName, lastName, username, email, role);
      }
    }
  }
}
