/*
 * Defines one GraphQL mutation that inserts a user built from five string arguments and reads back
 * the stored user. The arguments are checked for null and kept in a RegisterUserVariables object,
 * which exposes them both as an ordered map and through an input marshaller; the fixed document
 * refers to them as $username, $firstName and so on. Request bodies are built by
 * OperationRequestBodyComposer. Responses are read by SimpleOperationResponseParser, which uses
 * RegisterUserData.Mapper and then RegisterUserInsertUser.Mapper for the nested object. Each data
 * class keeps a $responseFields table whose indices its marshaller and its mapper share.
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

import schema.CustomType;

import okio.BufferedSource;
import okio.ByteString;

/**
 * The data type and the wrapped type are both RegisterUserData, and the variables type is
 * RegisterUserVariables.
 */
public final class RegisterUserMutation
      implements Mutation<RegisterUserMutation.RegisterUserData, RegisterUserMutation.RegisterUserData, RegisterUserMutation.RegisterUserVariables> {
      /**
       * A fixed identifier that operationId() returns unchanged. Nothing in this class derives it
       * from QUERY_DOCUMENT, so editing one does not update the other.
       */
      public static final String OPERATION_ID = "262aa1f9c80a70340185144df9e57caa7198160489489a58c48ffde0c4560c68";

      /**
       * Minified once, when the class is initialised. It declares five String! variables and
       * passes them to insertUser as a single user object. The selected fields follow the order of
       * RegisterUserInsertUser's $responseFields, indices 0 to 6.
       */
      public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify("mutation RegisterUser($username: String!, $firstName: String!, $lastName: String!, $email: String!, $role: String!) {\n" + "  insertUser(user: {username: $username, firstName: $firstName, lastName: $lastName, email: $email, role: $role}) {\n" + "    __typename\n" + "    id\n" + "    firstName\n" + "    lastName\n" + "    username\n" + "    email\n" + "    role\n" + "  }\n" + "}");

      /**
       * A single shared instance whose name() returns the literal that follows the mutation
       * keyword in QUERY_DOCUMENT.
       */
      public static final OperationName OPERATION_NAME = new OperationName() {
      @Override public String name() {
         return "RegisterUser";
         }
      };

      /**
       * Set once, in the constructor. variables() returns this same object each time it is called.
       */
      private final RegisterUserVariables variables;

      /**
       * All five arguments correspond to String! variables in the document. Each goes through
       * Utils.checkNotNull with a message naming it before the variables object is built.
       */
      public RegisterUserMutation(String username, String firstName, String lastName, String email, String role) {
         Utils.checkNotNull(username, "username == null");
         Utils.checkNotNull(firstName, "firstName == null");
         Utils.checkNotNull(lastName, "lastName == null");
         Utils.checkNotNull(email, "email == null");
         Utils.checkNotNull(role, "role == null");
         // This point is reached only after all five checks pass, so this constructor never hands
         // a null value to RegisterUserVariables.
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

      @Override public OperationName name() {
         return OPERATION_NAME;
      }

      /**
       * Each call creates a new mapper, which holds one nested insert-user mapper and reuses it
       * for every read.
       */
      @Override public ResponseFieldMapper<RegisterUserData> responseFieldMapper() {
         return new RegisterUserData.Mapper();
      }

      /**
       * This is the identity, because the data type and the wrapped type are the same class.
       */
      @Override public RegisterUserData wrapData(RegisterUserData data) {
         return data;
      }

      public static Builder builder() {
         return new Builder();
      }

      /**
       * Collects the five values, which can be set in any order. The setters accept null, and
       * nothing is checked until build().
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

         /**
          * Repeats the constructor's checks, so an unset value fails here with its own message.
          * For example, a builder given every value except role fails with "role == null".
          */
         public RegisterUserMutation build() {
            Utils.checkNotNull(username, "username == null");
            Utils.checkNotNull(firstName, "firstName == null");
            Utils.checkNotNull(lastName, "lastName == null");
            Utils.checkNotNull(email, "email == null");
            Utils.checkNotNull(role, "role == null");
            return new RegisterUserMutation(username, firstName, lastName, email, role);
         }
      }

      /**
       * These are the defaults for the no-argument form: autoPersistQueries is false and
       * withQueryDocument is true, with ScalarTypeAdapters.DEFAULT as the scalar adapters.
       */
      public ByteString composeRequestBody() {
         return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
      }

      @Override
      public ByteString composeRequestBody(boolean autoPersistQueries, boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
         // Passes the caller's flags and adapters straight through, while the two overloads around
         // it set the flags to false and true.
         return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
      }

      public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
         // Uses the same flags as the no-argument form, with scalar adapters supplied by the
         // caller.
         return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
      }

      public Response<RegisterUserData> parse(BufferedSource source) throws IOException {
         return parse(source, ScalarTypeAdapters.DEFAULT);
      }

      public Response<RegisterUserData> parse(ByteString byteString) throws IOException {
         return parse(byteString, ScalarTypeAdapters.DEFAULT);
      }

      /**
       * Raw bytes are wrapped in a fresh Buffer via write and then take the same SimpleOperationResponseParser.parse path as the
       * BufferedSource overload.
       */
      public Response<RegisterUserData> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
         return parse(new Buffer().write(byteString), scalarTypeAdapters);
      }

      public Response<RegisterUserData> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
         // Passes this operation so the parser can reach its response mapper and wrapData.
         return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
      }

      /**
       * Holds the five argument values in two forms: as fields, which marshaller() writes out, and
       * as an insertion-ordered map, which valueMap() exposes.
       */
      public static final class RegisterUserVariables extends Operation.Variables {
      private final String username;

         private final String firstName;

         private final String lastName;

         private final String email;

         private final String role;

         /**
          * LinkedHashMap keeps insertion order, so valueMap() yields username, firstName,
          * lastName, email and role in that order. It is transient, so Java serialisation skips it
          * while the plain fields remain.
          */
         private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

         /**
          * Package-private, and it checks nothing itself; RegisterUserMutation's constructor does
          * the null checks before calling it. The fields and the map are filled from the same
          * arguments, so they always agree.
          */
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

         @Override public Map<String, Object> valueMap() {
            // Returns an unmodifiable view: callers can read entries but cannot put or remove
            // them.
            return Collections.unmodifiableMap(valueMap);
         }

         @Override public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
            // Writes the five names in the same order as valueMap. Each name must match a $
            // variable declared in QUERY_DOCUMENT.
            @Override public void marshal(InputFieldWriter writer) throws IOException {
                  writer.writeString("username", username);
                  writer.writeString("firstName", firstName);
                  writer.writeString("lastName", lastName);
                  writer.writeString("email", email);
                  writer.writeString("role", role);
               }
            };
         }
      }

      /**
       * The root of the response, which holds the single insertUser object.
       */
      public static class RegisterUserData implements Operation.Data {
      /**
       * This describes the insertUser argument: one "user" object with five entries, each marking
       * its value as the variable of the same name. The integer given to each UnmodifiableMapBuilder equals the
       * number of b calls chained on it, here 1, 5 and 2.
       */
      static final ResponseField[] $responseFields = {ResponseField
            .forObject("insertUser", "insertUser", new UnmodifiableMapBuilder<String, Object>(1).put("user", new UnmodifiableMapBuilder<String, Object>(5)
               .put("username", new UnmodifiableMapBuilder<String, Object>(2).put("kind", "Variable").put("variableName", "username").build())
               .put("firstName", new UnmodifiableMapBuilder<String, Object>(2).put("kind", "Variable").put("variableName", "firstName").build())
               .put("lastName", new UnmodifiableMapBuilder<String, Object>(2).put("kind", "Variable").put("variableName", "lastName").build())
               .put("email", new UnmodifiableMapBuilder<String, Object>(2).put("kind", "Variable").put("variableName", "email").build())
               .put("role", new UnmodifiableMapBuilder<String, Object>(2).put("kind", "Variable").put("variableName", "role").build()).build()).build(), true, Collections.emptyList()) };

         /**
          * Can be null: the field is marked optional (true), and neither the constructor nor
          * Mapper rejects null.
          */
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
               // If both insertUser values are null, the two instances are equal; otherwise the
               // nested users' equals decides.
               return ((this.insertUser == null) ? (that.insertUser == null) : this.insertUser.equals(that.insertUser));
            }
            return false;
         }

         @Override public int hashCode() {
            // With a null insertUser the result is 1 * 1000003 ^ 0 = 1000003; otherwise it is
            // 1000003 XOR the nested user's hash. The result is memoised after the first call.
            if (!$hashCodeMemoized) {
               int h = 1;
               h *= 1000003;
               h ^= (insertUser == null) ? 0 : insertUser.hashCode();
               $hashCode = h;
               $hashCodeMemoized = true;
            }
            return $hashCode;
         }

         @Override public String toString() {
            if ($toString == null) {
               // The nested user prints through its own toString, or as the text null.
               $toString = "Data{" + "insertUser=" + insertUser + "}";
            }
            return $toString;
         }

         @Override public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
               @Override
               public void marshal(ResponseWriter writer) {
                  // When insertUser is null, writeObject receives a null marshaller, and
                  // marshaller() is not called on a null reference.
                  writer.writeObject($responseFields[0], insertUser != null ? insertUser.marshaller() : null);
               }
            };
         }

         public static final class Mapper implements ResponseFieldMapper<RegisterUserData> {
            /**
             * Created once for each Data.Mapper and reused on every map call; the nested mapper
             * has no fields.
             */
            final RegisterUserInsertUser.Mapper insertUserFieldMapper = new RegisterUserInsertUser.Mapper();

            @Override
            public RegisterUserData map(ResponseReader reader) {
               // readObject hands the nested reader to the ObjectReader, which delegates to the
               // shared insert-user mapper.
               final RegisterUserInsertUser insertUser = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<RegisterUserInsertUser>() {
                  @Override
                  public RegisterUserInsertUser read(ResponseReader reader) {
                     return insertUserFieldMapper.map(reader);
                  }
               });
               // The nested object goes to the constructor without a check, consistent with the
               // optional flag on insertUser.
               return new RegisterUserData(insertUser);
            }
         }
      }

      /**
       * The inserted user as returned. Unlike the mutation's inputs, firstName, lastName and role
       * are declared with true as the fourth argument and stored as given. The other four fields
       * go through Utils.checkNotNull.
       */
      public static class RegisterUserInsertUser {
      /**
       * Index 1 must stay the CustomType.ID entry, because marshaller and Mapper both cast it to
       * ResponseField.CustomTypeField.
       */
      static final ResponseField[] $responseFields = {
            ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), ResponseField
            .forCustomType("id", "id", null, false, CustomType.ID, Collections.emptyList()), ResponseField
            .forString("firstName", "firstName", null, true, Collections.emptyList()), ResponseField
            .forString("lastName", "lastName", null, true, Collections.emptyList()), ResponseField
            .forString("username", "username", null, false, Collections.emptyList()), ResponseField
            .forString("email", "email", null, false, Collections.emptyList()),
            ResponseField.forString("role", "role", null, true, Collections.emptyList()) };

         final String __typename;

         final String id;

         final String firstName;

         final String lastName;

         final String username;

         final String email;

         final String role;

         private transient volatile String $toString;

         private transient volatile int $hashCode;

         /**
          * Uses the same memoisation scheme as RegisterUserData: the volatile flag is set only
          * after the hash has been stored.
          */
         private transient volatile boolean $hashCodeMemoized;

         public RegisterUserInsertUser(String __typename, String id,
                                       String firstName, String lastName, String username, String email, String role) {
            // Because of these checks, Mapper rejects any response that lacks __typename, id,
            // username or email, and fails with that field's message.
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

         /**
          * Can return null, as can lastName() and role(), so callers need to check before using
          * the value.
          */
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
               // Fields passed through Utils.checkNotNull are compared directly, and the three stored as given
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
               // Fields are folded in declaration order: multiply by 1000003, then XOR the field's
               // hash, with a null field contributing 0, and int overflow wraps around. The hash
               // of __typename is multiplied by 1000003 six more times than the hash of role.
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

         @Override public String toString() {
            if ($toString == null) {
               // Null optional fields appear as the text null, because of string concatenation.
               $toString = "InsertUser{" + "__typename=" + __typename + ", " + "id=" + id + ", " + "firstName="
                     + firstName + ", " + "lastName=" + lastName + ", " + "username=" + username + ", " + "email="
                     + email + ", " + "role=" + role + "}";
            }
            return $toString;
         }

         public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
               @Override
               public void marshal(ResponseWriter writer) {
                  // Writes indices 0 to 6 in the same order that Mapper reads them. id goes
                  // through writeCustom so that the CustomType.ID adapter handles it, and optional
                  // strings are passed to writeString even when they are null.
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

         public static final class Mapper implements ResponseFieldMapper<RegisterUserInsertUser> {
            @Override
            public RegisterUserInsertUser map(ResponseReader reader) {
               final String __typename = reader.readString($responseFields[0]);
               // The cast assumes the adapter for CustomType.ID produces a String; any other type
               // throws ClassCastException here.
               final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
               // firstName, lastName and role are read from their optional entries and passed on
               // unchanged. The required values are checked only later, in the constructor.
               final String firstName = reader.readString($responseFields[2]);
               final String lastName = reader.readString($responseFields[3]);
               final String username = reader.readString($responseFields[4]);
               final String email = reader.readString($responseFields[5]);
               final String role = reader.readString($responseFields[6]);

               // The arguments must follow the constructor's parameter order, which here matches
               // index order 0 to 6. Swapping two of the String arguments would still compile but
               // would store values in the wrong fields.
               return new RegisterUserInsertUser(__typename, id, firstName, lastName, username, email, role);
               }
              }
           }
}
