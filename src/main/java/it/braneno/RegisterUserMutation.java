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

import schema.CustomType;

import xa.g_2;
import xa.h_2;

/**
 * Wrapper for the RegisterUser mutation. The five String arguments become the $username to $role
 * variables, and the response carries the inserted user.
 */
public final class RegisterUserMutation
      implements k_2<RegisterUserMutation.RegisterUserData, RegisterUserMutation.RegisterUserData, RegisterUserMutation.RegisterUserVariables> {
      public static final String OPERATION_ID = "262aa1f9c80a70340185144df9e57caa7198160489489a58c48ffde0c4560c68";

      /**
       * The variable names here must match the valueMap keys, the names written by the variables
       * marshaller, and the variableName entries in RegisterUserData.$responseFields. The selected
       * fields match RegisterUserInsertUser.$responseFields by name and order.
       */
      public static final String QUERY_DOCUMENT = n1.k_2.a("mutation RegisterUser($username: String!, $firstName: String!, $lastName: String!, $email: String!, $role: String!) {\n" + "  insertUser(user: {username: $username, firstName: $firstName, lastName: $lastName, email: $email, role: $role}) {\n" + "    __typename\n" + "    id\n" + "    firstName\n" + "    lastName\n" + "    username\n" + "    email\n" + "    role\n" + "  }\n" + "}");

      public static final m_2 OPERATION_NAME = new m_2() {
      @Override public String name() {
         return "RegisterUser";
         }
      };

      private final RegisterUserVariables variables;

      /**
       * All five arguments correspond to String! variables in the document. Each goes through
       * t_2.b with a message naming it before the variables object is built.
       */
      public RegisterUserMutation(String username, String firstName, String lastName, String email, String role) {
         t_2.b(username, "username == null");
         t_2.b(firstName, "firstName == null");
         t_2.b(lastName, "lastName == null");
         t_2.b(email, "email == null");
         t_2.b(role, "role == null");
         variables = new RegisterUserVariables(username, firstName, lastName, email, role);
      }

      @Override public String operationId() {
         return OPERATION_ID;
      }

      @Override public String queryDocument() {
         return QUERY_DOCUMENT;
      }

      @Override public RegisterUserVariables variables() {
         return variables;
      }

      @Override public m_2 name() {
         return OPERATION_NAME;
      }

      @Override public n1.m_2<RegisterUserData> responseFieldMapper() {
         return new RegisterUserData.Mapper();
      }

      @Override public RegisterUserData wrapData(RegisterUserData data) {
         return data;
      }

      public static Builder builder() {
         return new Builder();
      }

      /**
       * Setters store whatever they are given, including null. The checks run only in build(), and
       * the constructor it calls repeats them.
       */
      public static final class Builder {
         private String username;

         private String firstName;

         private String lastName;

         private String email;

         private String role;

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

         public Builder email(String email) {
            this.email = email;
            return this;
         }

         public Builder role(String role) {
            this.role = role;
            return this;
         }

         public RegisterUserMutation build() {
            t_2.b(username, "username == null");
            t_2.b(firstName, "firstName == null");
            t_2.b(lastName, "lastName == null");
            t_2.b(email, "email == null");
            t_2.b(role, "role == null");
            return new RegisterUserMutation(username, firstName, lastName, email, role);
         }
      }

      /**
       * These are the defaults for the no-argument form: autoPersistQueries is false and
       * withQueryDocument is true, with r_2.c_4 as the scalar adapters.
       */
      public h_2 composeRequestBody() {
         return n1.h_2.a(this, false, true, r_2.c_4);
      }

      @Override
      public h_2 composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, r_2 scalarTypeAdapters) {
         return n1.h_2.a(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
      }

      public h_2 composeRequestBody(r_2 scalarTypeAdapters) {
         return n1.h_2.a(this, false, true, scalarTypeAdapters);
      }

      public o_2<RegisterUserData> parse(g_2 source) {
         return parse(source, r_2.c_4);
      }

      public o_2<RegisterUserData> parse(h_2 byteString) {
         return parse(byteString, r_2.c_4);
      }

      /**
       * Raw bytes are wrapped in a fresh e_2 buffer via U and then take the same q_2.b path as the
       * g_2 overload.
       */
      public o_2<RegisterUserData> parse(h_2 byteString, r_2 scalarTypeAdapters) {
         return parse(new xa.e_2().U(byteString), scalarTypeAdapters);
      }

      public o_2<RegisterUserData> parse(g_2 source, r_2 scalarTypeAdapters) {
         return q_2.b(source, this, scalarTypeAdapters);
      }

      /**
       * The variables are held both in fields and in valueMap. Because valueMap is a
       * LinkedHashMap, it iterates in the order username, firstName, lastName, email, role.
       */
      public static final class RegisterUserVariables extends l_2.c_2 {
      private final String username;

         private final String firstName;

         private final String lastName;

         private final String email;

         private final String role;

         private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

         RegisterUserVariables(String username, String firstName, String lastName,
                              String email, String role) {
            this.username = username;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.role = role;
            this.valueMap.put("username", username);
            this.valueMap.put("firstName", firstName);
            this.valueMap.put("lastName", lastName);
            this.valueMap.put("email", email);
            this.valueMap.put("role", role);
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

         public String email() {
            return email;
         }

         public String role() {
            return role;
         }

         /**
          * Each call returns a read-only view. The map behind it is filled only in the
          * constructor.
          */
         @Override public Map<String, Object> valueMap() {
            return Collections.unmodifiableMap(valueMap);
         }

         @Override public f_2 marshaller() {
            return new f_2() {
            // Each value is written under the same name as its $-variable in QUERY_DOCUMENT, so
            // renaming one side alone breaks the request.
            @Override public void marshal(n1.g_2 writer) {
                  writer.f("username", username);
                  writer.f("firstName", firstName);
                  writer.f("lastName", lastName);
                  writer.f("email", email);
                  writer.f("role", role);
               }
            };
         }
      }

      /**
       * Response wrapper. insertUser is declared with true as its fourth argument and is stored as
       * given, so equals, hashCode and marshaller all allow for null.
       */
      public static class RegisterUserData implements l_2.b_2 {
      /**
       * This describes the insertUser argument: one "user" object with five entries, each marking
       * its value as the variable of the same name. The integer given to each s_2 equals the
       * number of b calls chained on it, here 1, 5 and 2.
       */
      static final p_2[] $responseFields = {p_2
            .c("insertUser", "insertUser", new s_2(1).b("user", new s_2(5)
               .b("username", new s_2(2).b("kind", "Variable").b("variableName", "username").a())
               .b("firstName", new s_2(2).b("kind", "Variable").b("variableName", "firstName").a())
               .b("lastName", new s_2(2).b("kind", "Variable").b("variableName", "lastName").a())
               .b("email", new s_2(2).b("kind", "Variable").b("variableName", "email").a())
               .b("role", new s_2(2).b("kind", "Variable").b("variableName", "role").a()).a()).a(), true, Collections.emptyList()) };

         final RegisterUserInsertUser insertUser;

         private transient volatile String $toString;

         private transient volatile int $hashCode;

         private transient volatile boolean $hashCodeMemoized;

         public RegisterUserData(RegisterUserInsertUser insertUser) {
            this.insertUser = insertUser;
         }

         public RegisterUserInsertUser insertUser() {
            return this.insertUser;
         }

         @SuppressWarnings("SimplifiableIfStatement")
         @Override public boolean equals(Object o) {
            if (o == this) {
               return true;
            }
            if (o instanceof RegisterUserData) {
               RegisterUserData that = (RegisterUserData) o;
               return ((this.insertUser == null) ? (that.insertUser == null) : this.insertUser.equals(that.insertUser));
            }
            return false;
         }

         @Override public int hashCode() {
            if (!$hashCodeMemoized) {
               int h = 1;
               h *= 1000003;
               // With a null insertUser, h = 1 * 1000003 ^ 0 = 1000003.
               h ^= (insertUser == null) ? 0 : insertUser.hashCode();
               // The hash is written before the volatile flag, so a reader that sees the flag set
               // also sees the value.
               $hashCode = h;
               $hashCodeMemoized = true;
            }
            return $hashCode;
         }

         @Override public String toString() {
            if ($toString == null) {
               $toString = "Data{" + "insertUser=" + insertUser + "}";
            }
            return $toString;
         }

         @Override public n_2 marshaller() {
            return new n_2() {
               @Override
               public void marshal(n1.p_2 writer) {
                  // When insertUser is null, null is passed in place of a marshaller.
                  writer.c($responseFields[0], insertUser != null ? insertUser.marshaller() : null);
               }
            };
         }

         public static final class Mapper implements n1.m_2<RegisterUserData> {
            /**
             * One field mapper is created per Mapper and reused for each map call.
             */
            final RegisterUserInsertUser.Mapper insertUserFieldMapper = new RegisterUserInsertUser.Mapper();

            @Override
            public RegisterUserData map(n1.o_2 reader) {
               final RegisterUserInsertUser insertUser = reader.d($responseFields[0], new n1.o_2.c_2<RegisterUserInsertUser>() {
                  @Override
                  public RegisterUserInsertUser read(n1.o_2 reader) {
                     return insertUserFieldMapper.map(reader);
                  }
               });
               return new RegisterUserData(insertUser);
            }
         }
      }

      /**
       * The inserted user as returned. Unlike the mutation's inputs, firstName, lastName and role
       * are declared with true as the fourth argument and stored as given. The other four fields
       * go through t_2.b.
       */
      public static class RegisterUserInsertUser {
      /**
       * Index 1 must stay the CustomType.ID entry, because marshaller and Mapper both cast it to
       * p_2.d_2.
       */
      static final p_2[] $responseFields = {
            p_2.d("__typename", "__typename", null, false, Collections.emptyList()), p_2
            .a("id", "id", null, false, CustomType.ID, Collections.emptyList()), p_2
            .d("firstName", "firstName", null, true, Collections.emptyList()), p_2
            .d("lastName", "lastName", null, true, Collections.emptyList()), p_2
            .d("username", "username", null, false, Collections.emptyList()), p_2
            .d("email", "email", null, false, Collections.emptyList()),
            p_2.d("role", "role", null, true, Collections.emptyList()) };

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

         public RegisterUserInsertUser(String __typename, String id,
                                       String firstName, String lastName, String username, String email, String role) {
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

         @SuppressWarnings("SimplifiableIfStatement")
         @Override public boolean equals(Object o) {
            if (o == this) {
               return true;
            }
            if (o instanceof RegisterUserInsertUser) {
               RegisterUserInsertUser that = (RegisterUserInsertUser) o;
               // Fields passed through t_2.b are compared directly, and the three stored as given
               // are compared null-safely. Two users that differ only in both having a null role
               // are therefore equal.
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

         @Override public int hashCode() {
            if (!$hashCodeMemoized) {
               int h = 1;
               h *= 1000003;
               h ^= __typename.hashCode();
               h *= 1000003;
               h ^= id.hashCode();
               h *= 1000003;
               // A null field contributes 0. For example, a null firstName leaves h equal to the
               // previous value times 1000003.
               h ^= (firstName == null) ? 0 : firstName.hashCode();
               h *= 1000003;
               h ^= (lastName == null) ? 0 : lastName.hashCode();
               h *= 1000003;
               h ^= username.hashCode();
               h *= 1000003;
               h ^= email.hashCode();
               h *= 1000003;
               h ^= (role == null) ? 0 : role.hashCode();
               // The value is stored before the flag is set, for the same visibility reason as in
               // RegisterUserData.
               $hashCode = h;
               $hashCodeMemoized = true;
            }
            return $hashCode;
         }

         @Override public String toString() {
            if ($toString == null) {
               // This string is built once and reused. The fields are final Strings, so it cannot
               // go stale.
               $toString = "InsertUser{" + "__typename=" + __typename + ", " + "id=" + id + ", " + "firstName="
                     + firstName + ", " + "lastName=" + lastName + ", " + "username=" + username + ", " + "email="
                     + email + ", " + "role=" + role + "}";
            }
            return $toString;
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

         public static final class Mapper implements n1.m_2<RegisterUserInsertUser> {
            @Override
            public RegisterUserInsertUser map(n1.o_2 reader) {
               final String __typename = reader.c($responseFields[0]);
               // id is cast to String. If the CustomType.ID mapping yields another type, this
               // throws ClassCastException.
               final String id = (String) reader.a((p_2.d_2) $responseFields[1]);
               // firstName, lastName and role may be read as null, and the constructor keeps them
               // as they are.
               final String firstName = reader.c($responseFields[2]);
               final String lastName = reader.c($responseFields[3]);
               final String username = reader.c($responseFields[4]);
               final String email = reader.c($responseFields[5]);
               final String role = reader.c($responseFields[6]);

               return new RegisterUserInsertUser(__typename, id, firstName, lastName, username, email, role);
               }
              }
           }
}
