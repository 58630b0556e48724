/*
 * Defines a GraphQL mutation that sends a username plus new first and last names and reads back
 * the updated user record. Callers create it through the constructor or the Builder, and both
 * reject null arguments before the values are stored in Variables. Variables exposes those values
 * both as a map and as a marshaller that writes them by name. composeRequestBody hands the
 * operation to OperationRequestBodyComposer, and every parse overload funnels into
 * SimpleOperationResponseParser with this operation. Parsing then runs through Data.DataMapper
 * into UpdateUser.UpdateUserMapper, while the marshallers walk the same field tables to write the
 * data back out.
 */
package it.braneno;

import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import okio.Buffer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;

import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import okio.BufferedSource;
import okio.ByteString;

/**
 * Data serves as both type parameters of Mutation, so wrapData can return its argument unchanged.
 */
public final class UpdateUserMutation implements Mutation<UpdateUserMutation.Data, UpdateUserMutation.Data, UpdateUserMutation.Variables> {
  /**
   * Constant returned by operationId(); it is a fixed value and is not computed from
   * QUERY_DOCUMENT at runtime.
   */
  public static final String OPERATION_ID = "0c2a884da512bca073253f123cc6ceaa0cbab770f6c922dc84ff3a73dbc89156";

  /**
   * Minified once when the class is initialised, so queryDocument() returns the same string on
   * every call; the three variables are declared non-null there, which matches the null checks in
   * the constructor and in Builder.build.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "mutation UpdateUser($username: String!, $firstName: String!, $lastName: String!) {\n"
      + "  updateUser(username: $username, user: {firstName: $firstName, lastName: $lastName}) {\n"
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
  /**
   * Built once in the constructor and never replaced, so variables() hands every caller the same
   * instance.
   */
  private final Variables variables;

  /**
   * The name returned here matches the operation name written in QUERY_DOCUMENT.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "UpdateUser";
    }
  };

  /**
   * Variables' own constructor performs no null checks, so these three checks are what keep nulls
   * out of the request variables on this path.
   */
  public UpdateUserMutation(String username, String firstName, String lastName) {
    Utils.checkNotNull(username, "username == null");
    Utils.checkNotNull(firstName, "firstName == null");
    Utils.checkNotNull(lastName, "lastName == null");
    variables = new Variables(username, firstName, lastName);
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

  @Override
  public ResponseFieldMapper<Data> responseFieldMapper() {
    // A new DataMapper is created on each call; each DataMapper in turn creates its own
    // UpdateUserMapper and reuses it across map calls.
    return new Data.DataMapper();
  }

  /**
   * Creates a new {@link Builder} to set the variables of this mutation.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Composes a new {@link ByteString} which contains the body of this query.
   */
  public ByteString composeRequestBody() {
    // Defaults are autoPersistQueries false, withQueryDocument true and the ScalarTypeAdapters.DEFAULT adapters, the
    // same adapters parse(BufferedSource) uses.
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  /**
   * Composes a new {@link ByteString} which contains the body of this query, using the given scalar type adapters.
   */
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // Uses the same flags as the no-argument overload, with autoPersistQueries false and
    // withQueryDocument true, but lets the caller supply custom scalar adapters.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  /**
   * Composes a new {@link ByteString} which contains the body of this query.
   */
  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
    // Unlike the two shorter overloads, both flags come from the caller here; all three overloads
    // call the composer directly rather than each other.
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  /**
   * Parses the response body and returns {@link Response}.
   *
   * @param source a {@link BufferedSource} with contents of the response body.
   * @param scalarTypeAdapters custom Scalar types Adapters to use in response parsing.
   * @return Response &lt;Data&gt;
   */
  public Response<Data> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // The parser is given this operation, so it can reach responseFieldMapper() and build Data
    // through DataMapper.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  /**
   * Parses the response body and returns {@link Response}.
   *
   * @param source a {@link BufferedSource} with contents of the response body.
   * @return Response &lt;Data&gt;
   */
  public Response<Data> parse(BufferedSource source) throws IOException {
    // Trace for the ByteString form without adapters: parse(ByteString) calls parse(ByteString,
    // DEFAULT), which wraps the bytes in a Buffer and calls parse(BufferedSource, DEFAULT), which
    // ends here.
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  /**
   * Parses the response body and returns {@link Response}.
   *
   * @param response a {@link ByteString} with contents of the response body.
   * @param scalarTypeAdapters custom Scalar types Adapters to use in response parsing.
   * @return Response &lt;Data&gt;
   */
  public Response<Data> parse(ByteString response, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // The ByteString body is passed to a new Buffer through write, and the result goes to the BufferedSource overload.
    return parse(new Buffer().write(response), scalarTypeAdapters);
  }

  /**
   * Parses the response body and returns {@link Response}.
   *
   * @param response a {@link ByteString} with contents of the response body.
   * @return Response &lt;Data&gt;
   */
  public Response<Data> parse(ByteString response) throws IOException {
    // Falls back to ScalarTypeAdapters.DEFAULT, the same adapters the default composeRequestBody
    // uses, so a body built and parsed with defaults uses one adapter set.
    return parse(response, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  /**
   * Fields stay null until their setters are called; calling a setter twice keeps only the last
   * value, and build fails if any field is still unset.
   */
  public static final class Builder {
    private String username;

    private String firstName;

    private String lastName;

    Builder() {
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder firstName(String firstName) {
      this.firstName = firstName;
      return this;
    }

    public Builder lastName(String lastName) {
      this.lastName = lastName;
      return this;
    }

    /**
     * These checks repeat the constructor's checks, so a missing value is reported here, before
     * the mutation is created.
     */
    public UpdateUserMutation build() {
      Utils.checkNotNull(username, "username == null");
      Utils.checkNotNull(firstName, "firstName == null");
      Utils.checkNotNull(lastName, "lastName == null");
      return new UpdateUserMutation(username, firstName, lastName);
    }
  }

  public static final class Variables extends Operation.Variables {
    private final String username;

    private final String firstName;

    private final String lastName;

    /**
     * A LinkedHashMap keeps insertion order, so the map yields username, firstName, lastName, the
     * same order the marshaller writes. The field is transient, so Java serialization skips it.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(String username, String firstName, String lastName) {
      this.username = username;
      this.firstName = firstName;
      this.lastName = lastName;
      this.valueMap.put("username", username);
      this.valueMap.put("firstName", firstName);
      this.valueMap.put("lastName", lastName);
    }

    public String username() {
      return username;
    }

    public String firstName() {
      return firstName;
    }

    public String lastName() {
      return lastName;
    }

    @Override
    public InputFieldMarshaller marshaller() {
      // Writes the same three names that valueMap holds, each as a string, in the order they are
      // declared in QUERY_DOCUMENT.
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          writer.writeString("username", username);
          writer.writeString("firstName", firstName);
          writer.writeString("lastName", lastName);
        }
      };
    }

    @Override
    public Map<String, Object> valueMap() {
      // Returns a read-only view rather than a copy, so callers cannot change the stored values
      // through it.
      return Collections.unmodifiableMap(valueMap);
    }
  }

  /**
   * Data from the response after executing this mutation.
   */
  public static class Data implements Operation.Data {
    /**
     * The single entry describes updateUser with its arguments: username maps to the username
     * variable, and user is an object whose firstName and lastName map to their variables. The
     * flag true marks the field as nullable.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("updateUser", "updateUser", new UnmodifiableMapBuilder<String, Object>(2)
        .put("username", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "username")
        .build())
        .put("user", new UnmodifiableMapBuilder<String, Object>(2)
          .put("firstName", new UnmodifiableMapBuilder<String, Object>(2)
            .put("kind", "Variable")
            .put("variableName", "firstName")
          .build())
          .put("lastName", new UnmodifiableMapBuilder<String, Object>(2)
            .put("kind", "Variable")
            .put("variableName", "lastName")
          .build())
        .build())
      .build(), true, Collections.emptyList())
    };

    final UpdateUser updateUser;

    /**
     * Caches the rendered string after the first toString call; this is sound only because
     * updateUser is final and never reassigned.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(UpdateUser updateUser) {
      this.updateUser = updateUser;
    }

    public UpdateUser updateUser() {
      return this.updateUser;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // When updateUser is null, a null marshaller is passed, so the field is written as null
          // instead of calling marshaller() on a null reference.
          writer.writeObject($responseFields[0], updateUser != null ? updateUser.marshaller() : null);
        }
      };
    }


    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
          + "updateUser=" + updateUser
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        return ((this.updateUser == null) ? (that.updateUser == null) : this.updateUser.equals(that.updateUser));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // $hashCode is written before $hashCodeMemoized is set, so a thread that sees the flag as
      // true also sees the stored value. If two threads race, both compute the same number.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        // Example: with updateUser null, h = 1 * 1000003 ^ 0 = 1000003; otherwise it is 1000003
        // XOR updateUser.hashCode().
        h ^= (updateUser == null) ? 0 : updateUser.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class DataMapper implements ResponseFieldMapper<Data> {
      final UpdateUser.UpdateUserMapper updateUserFieldMapper = new UpdateUser.UpdateUserMapper();

      @Override
      public Data map(ResponseReader reader) {
        // readObject calls the ObjectReader only for the nested object, and the anonymous reader
        // just forwards to the UpdateUserMapper that this DataMapper created once.
        final UpdateUser updateUser = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<UpdateUser>() {
          @Override
          public UpdateUser read(ResponseReader reader) {
            return updateUserFieldMapper.map(reader);
          }
        });
        return new Data(updateUser);
      }
    }
  }

  public static class UpdateUser {
    /**
     * marshaller and UpdateUserMapper address fields by index 0..6, so the order here must not
     * change. Index 1 is the only entry made with ResponseField.forCustomType, and both cast it to ResponseField.CustomTypeField, so moving it
     * breaks those casts.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()),
      ResponseField.forCustomType("id", "id", null, false, schema.CustomType.ID, Collections.emptyList()),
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
     * The four fields checked here are those marked non-null (false) in $responseFields.
     * firstName, lastName and role may be null, so a response that lacks a required field fails
     * when this object is built.
     */
    public UpdateUser(String __typename, String id, String firstName, String lastName, String username, String email, String role) {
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
          // Each write uses the same index that UpdateUserMapper reads, so the written object has
          // the same field order it was read with.
          writer.writeString($responseFields[0], __typename);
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
      if ($toString == null) {
        $toString = "UpdateUser{"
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
      if (o instanceof UpdateUser) {
        UpdateUser that = (UpdateUser) o;
        // The required fields are compared with equals directly, because the constructor
        // guarantees they are non-null; only the three nullable fields need the null-aware form.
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
      if (!$hashCodeMemoized) {
        int h = 1;
        // Each of the seven fields is mixed in by multiplying by 1000003 and then XOR-ing in its
        // hash. Java int multiplication wraps on overflow, so the large products cannot throw, and
        // reordering the fields would change every resulting hash.
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= id.hashCode();
        h *= 1000003;
        // Null nullable fields contribute 0, which matches equals treating two nulls as equal.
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

    public static final class UpdateUserMapper implements ResponseFieldMapper<UpdateUser> {
      @Override
      public UpdateUser map(ResponseReader reader) {
        // The reads follow the array indices 0 through 6 in the same order as the marshaller; all
        // fields except id go through readString.
        final String __typename = reader.readString($responseFields[0]);
        // This is the only field read through the ResponseField.CustomTypeField overload, with the result cast to
        // String.
        final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String firstName = reader.readString($responseFields[2]);
        final String lastName = reader.readString($responseFields[3]);
        final String username = reader.readString($responseFields[4]);
        final String email = reader.readString($responseFields[5]);
        final String role = reader.readString($responseFields[6]);
        // Required fields that came back null are rejected by the constructor's checks rather than
        // by the reader.
        return new UpdateUser(__typename, id, firstName, lastName, username, email, role);
      }
    }
  }
}
