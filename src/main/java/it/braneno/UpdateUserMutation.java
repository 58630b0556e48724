package it.braneno;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import l1.k_2;
import l1.l_2;
import l1.m_2;
import l1.o_2;
import l1.p_2;
import l1.r_2;

import n1.f_2;
import n1.n_2;
import n1.q_2;
import n1.s_2;
import n1.t_2;

import xa.g_2;
import xa.h_2;

/**
 * Data serves as both type parameters of k_2, so wrapData can return its argument unchanged.
 */
public final class UpdateUserMutation implements k_2<UpdateUserMutation.Data, UpdateUserMutation.Data, UpdateUserMutation.Variables> {
  public static final String OPERATION_ID = "0c2a884da512bca073253f123cc6ceaa0cbab770f6c922dc84ff3a73dbc89156";

  /**
   * The fields selected under updateUser are listed in the same order as
   * UpdateUser.$responseFields. The variable names must match the keys in Variables and the
   * variableName values in Data.$responseFields.
   */
  public static final String QUERY_DOCUMENT = n1.k_2.a(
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
  private final Variables variables;

  public static final m_2 OPERATION_NAME = new m_2() {
    @Override
    public String name() {
      return "UpdateUser";
    }
  };

  /**
   * build() runs the same three checks, so both routes to an instance apply them before Variables
   * is built.
   */
  public UpdateUserMutation(String username, String firstName, String lastName) {
    t_2.b(username, "username == null");
    t_2.b(firstName, "firstName == null");
    t_2.b(lastName, "lastName == null");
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
  public n1.m_2<Data> responseFieldMapper() {
    return new Data.DataMapper();
  }

  /**
   * Creates a new {@link Builder} to set the variables of this mutation.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Composes a new {@link h_2} which contains the body of this query.
   */
  public h_2 composeRequestBody() {
    // Defaults are autoPersistQueries false, withQueryDocument true and the r_2.c_4 adapters, the
    // same adapters parse(g_2) uses.
    return n1.h_2.a(this, false, true, r_2.c_4);
  }

  /**
   * Composes a new {@link h_2} which contains the body of this query, using the given scalar type adapters.
   */
  public h_2 composeRequestBody(r_2 scalarTypeAdapters) {
    return n1.h_2.a(this, false, true, scalarTypeAdapters);
  }

  /**
   * Composes a new {@link h_2} which contains the body of this query.
   */
  @Override
  public h_2 composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, r_2 scalarTypeAdapters) {
    return n1.h_2.a(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  /**
   * Parses the response body and returns {@link o_2}.
   *
   * @param source a {@link g_2} with contents of the response body.
   * @param scalarTypeAdapters custom Scalar types Adapters to use in response parsing.
   * @return Response &lt;Data&gt;
   */
  public o_2<Data> parse(g_2 source, r_2 scalarTypeAdapters) {
    return q_2.b(source, this, scalarTypeAdapters);
  }

  /**
   * Parses the response body and returns {@link o_2}.
   *
   * @param source a {@link g_2} with contents of the response body.
   * @return Response &lt;Data&gt;
   */
  public o_2<Data> parse(g_2 source) {
    return parse(source, r_2.c_4);
  }

  /**
   * Parses the response body and returns {@link o_2}.
   *
   * @param response a {@link h_2} with contents of the response body.
   * @param scalarTypeAdapters custom Scalar types Adapters to use in response parsing.
   * @return Response &lt;Data&gt;
   */
  public o_2<Data> parse(h_2 response, r_2 scalarTypeAdapters) {
    // The h_2 body is passed to a new xa.e_2 through U, and the result goes to the g_2 overload.
    return parse(new xa.e_2().U(response), scalarTypeAdapters);
  }

  /**
   * Parses the response body and returns {@link o_2}.
   *
   * @param response a {@link h_2} with contents of the response body.
   * @return Response &lt;Data&gt;
   */
  public o_2<Data> parse(h_2 response) {
    return parse(response, r_2.c_4);
  }

  @Override
  public m_2 name() {
    return OPERATION_NAME;
  }

  public static final class Builder {
    private String username;

    private String firstName;

    private String lastName;

    Builder() {
    }

    /**
     * Setters return this so calls can be chained. Calling one again replaces the earlier value.
     */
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

    public UpdateUserMutation build() {
      t_2.b(username, "username == null");
      t_2.b(firstName, "firstName == null");
      t_2.b(lastName, "lastName == null");
      return new UpdateUserMutation(username, firstName, lastName);
    }
  }

  public static final class Variables extends l_2.c_2 {
    private final String username;

    private final String firstName;

    private final String lastName;

    /**
     * LinkedHashMap keeps username, firstName, lastName in insertion order, the same order the
     * marshaller writes them. Being transient, it is left out of Java serialization.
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
    public f_2 marshaller() {
      return new f_2() {
        @Override
        public void marshal(n1.g_2 writer) {
          writer.f("username", username);
          writer.f("firstName", firstName);
          writer.f("lastName", lastName);
        }
      };
    }

    @Override
    public Map<String, Object> valueMap() {
      // Callers get a read-only view, so the map can only be changed inside this constructor.
      return Collections.unmodifiableMap(valueMap);
    }
  }

  /**
   * Data from the response after executing this mutation.
   */
  public static class Data implements l_2.b_2 {
    /**
     * Each updateUser argument refers to a query variable by name rather than holding a value.
     */
    static final p_2[] $responseFields = {
      p_2.c("updateUser", "updateUser", new s_2(2)
        .b("username", new s_2(2)
          .b("kind", "Variable")
          .b("variableName", "username")
        .a())
        .b("user", new s_2(2)
          .b("firstName", new s_2(2)
            .b("kind", "Variable")
            .b("variableName", "firstName")
          .a())
          .b("lastName", new s_2(2)
            .b("kind", "Variable")
            .b("variableName", "lastName")
          .a())
        .a())
      .a(), true, Collections.emptyList())
    };

    final UpdateUser updateUser;

    /**
     * toString and hashCode are cached on first use. This holds only because every field they read
     * is final.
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
    public n_2 marshaller() {
      return new n_2() {
        @Override
        public void marshal(n1.p_2 writer) {
          // A null updateUser is written as null rather than having its marshaller called.
          writer.c($responseFields[0], updateUser != null ? updateUser.marshaller() : null);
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
      // $hashCode is written before the volatile flag, so a thread that sees the flag set also
      // sees the hash. Two threads may both compute it, and they get the same value.
      if (!$hashCodeMemoized) {
        int h = 1;
        // With a null updateUser the result is 1 * 1000003 ^ 0 = 1000003.
        h *= 1000003;
        h ^= (updateUser == null) ? 0 : updateUser.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class DataMapper implements n1.m_2<Data> {
      final UpdateUser.UpdateUserMapper updateUserFieldMapper = new UpdateUser.UpdateUserMapper();

      @Override
      public Data map(n1.o_2 reader) {
        final UpdateUser updateUser = reader.d($responseFields[0], new n1.o_2.c_2<UpdateUser>() {
          @Override
          public UpdateUser read(n1.o_2 reader) {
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
     * change. Index 1 is the only entry made with p_2.a, and both cast it to p_2.d_2, so moving it
     * breaks those casts.
     */
    static final p_2[] $responseFields = {
      p_2.d("__typename", "__typename", null, false, Collections.emptyList()),
      p_2.a("id", "id", null, false, type.CustomType.ID, Collections.emptyList()),
      p_2.d("firstName", "firstName", null, true, Collections.emptyList()),
      p_2.d("lastName", "lastName", null, true, Collections.emptyList()),
      p_2.d("username", "username", null, false, Collections.emptyList()),
      p_2.d("email", "email", null, false, Collections.emptyList()),
      p_2.d("role", "role", null, true, Collections.emptyList())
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

    public UpdateUser(String __typename, String id, String firstName, String lastName, String username, String email, String role) {
      // firstName, lastName and role are stored as given. equals and hashCode handle them as
      // nullable, but they call methods on the other four without null checks.
      this.__typename = t_2.b(__typename, "__typename == null");
      this.id = t_2.b(id, "id == null");
      this.firstName = firstName;
      this.lastName = lastName;
      this.username = t_2.b(username, "username == null");
      this.email = t_2.b(email, "email == null");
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

    public n_2 marshaller() {
      return new n_2() {
        @Override
        public void marshal(n1.p_2 writer) {
          writer.b($responseFields[0], __typename);
          writer.a((p_2.d_2) $responseFields[1], id);
          writer.b($responseFields[2], firstName);
          writer.b($responseFields[3], lastName);
          writer.b($responseFields[4], username);
          writer.b($responseFields[5], email);
          writer.b($responseFields[6], role);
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
        // All seven fields take part in equality, matching the fields folded into hashCode.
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
        // Each field is mixed in by multiplying by 1000003 and then XOR-ing its hash. Int overflow
        // wraps around, which is defined in Java. A null field contributes 0.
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

    public static final class UpdateUserMapper implements n1.m_2<UpdateUser> {
      @Override
      public UpdateUser map(n1.o_2 reader) {
        final String __typename = reader.c($responseFields[0]);
        // This is the only field read through the p_2.d_2 overload, with the result cast to
        // String.
        final String id = (String) reader.a((p_2.d_2) $responseFields[1]);
        final String firstName = reader.c($responseFields[2]);
        final String lastName = reader.c($responseFields[3]);
        final String username = reader.c($responseFields[4]);
        final String email = reader.c($responseFields[5]);
        final String role = reader.c($responseFields[6]);
        return new UpdateUser(__typename, id, firstName, lastName, username, email, role);
      }
    }
  }
}
