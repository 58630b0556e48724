/*
 * Defines one GraphQL query that fetches the calibration records and turns the JSON response into
 * typed objects. The query text, operation id and operation name are constants, and the query
 * declares no variables, so no instance carries state of its own. Request bodies are built by
 * OperationRequestBodyComposer. Responses are read by SimpleOperationResponseParser, which uses
 * GetAllCalibrationsData.Mapper, and that mapper hands each list element to
 * GetAllCalibrationsCalibration.Mapper. Each data class keeps a $responseFields table whose
 * indices its marshaller and its mapper share, so reordering that table means changing both.
 */
package it.braneno;

import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;

import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.Utils;

import schema.CustomType;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

/**
 * The raw data type and the wrapped result type are both GetAllCalibrationsData. The variables
 * type is the base Operation.Variables, because the document takes no arguments.
 */
public final class GetAllCalibrationsQuery
      implements Query<GetAllCalibrationsQuery.GetAllCalibrationsData, GetAllCalibrationsQuery.GetAllCalibrationsData, Operation.Variables> {
      /**
       * A fixed identifier that operationId() returns unchanged. Nothing in this class derives it
       * from QUERY_DOCUMENT, so editing one does not update the other.
       */
      public static final String OPERATION_ID = "17348722b2d1ba07ca57fdf52b2eb293ca58f74b27e2bfd2a39f0b6bbb6dfe90";

      /**
       * Minified once, when the class is initialised. The selection under calibrations lists
       * __typename, id, kitType, type and params, in the same order as indices 0 to 4 of the
       * calibration's $responseFields.
       */
      public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify("query GetAllCalibrations {\n" + "  calibrations {\n" + "    __typename\n" + "    id\n" + "    kitType\n" + "    type\n" + "    params\n" + "  }\n" + "}");

      /**
       * A single shared anonymous instance whose name() returns the same literal that follows the
       * query keyword in QUERY_DOCUMENT.
       */
      public static final OperationName OPERATION_NAME = new OperationName() {
      @Override public String name() {
         return "GetAllCalibrations";
         }
      };

      /**
       * The document declares no variables, so every instance returns the same shared Operation.EMPTY_VARIABLES value.
       */
      private final Operation.Variables variables = Operation.EMPTY_VARIABLES;

      /**
       * Takes no arguments because the query declares no variables, and builder().build() produces
       * an equivalent instance.
       */
      public GetAllCalibrationsQuery() {
      }

      @Override public String operationId() {
         return OPERATION_ID;
      }

      @Override public String queryDocument() {
         return QUERY_DOCUMENT;
      }

      @Override public Operation.Variables variables() {
         return variables;
      }

      @Override public OperationName name() {
         return OPERATION_NAME;
      }

      /**
       * Each call creates a new mapper, which in turn creates one calibration mapper and reuses it
       * for every list element.
       */
      @Override public ResponseFieldMapper<GetAllCalibrationsData> responseFieldMapper() {
         return new GetAllCalibrationsData.Mapper();
      }

      /**
       * This is the identity, because the data type and the wrapped type are the same class.
       */
      @Override public GetAllCalibrationsData wrapData(GetAllCalibrationsData data) {
         return data;
      }

      public static Builder builder() {
         return new Builder();
      }

      /**
       * Has no settable fields, since there are no variables to collect. Its constructor is
       * package-private, so code outside the package obtains one only through builder().
       */
      public static final class Builder {

         Builder() {
         }

         public GetAllCalibrationsQuery build() {
            return new GetAllCalibrationsQuery();
         }
      }

      /**
       * These are the defaults for the no-argument form: autoPersistQueries is false and
       * withQueryDocument is true, so the full document text goes in the body, with ScalarTypeAdapters.DEFAULT as the
       * scalar adapters.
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

      /**
       * Uses the same flags as the no-argument form, but the caller supplies the scalar adapters,
       * which control how custom scalars such as CustomType.ID are serialised.
       */
      public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
         return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
      }

      /**
       * Every parse overload ends in SimpleOperationResponseParser.parse. The overloads without an adapters argument use
       * ScalarTypeAdapters.DEFAULT, the same default as composeRequestBody().
       */
      public Response<GetAllCalibrationsData> parse(BufferedSource source) throws IOException {
         return parse(source, ScalarTypeAdapters.DEFAULT);
      }

      public Response<GetAllCalibrationsData> parse(ByteString byteString) throws IOException {
         return parse(byteString, ScalarTypeAdapters.DEFAULT);
      }


      /**
       * Raw bytes are first written into a fresh Buffer via write, so they can go through the BufferedSource
       * overload.
       */
      public Response<GetAllCalibrationsData> parse(ByteString byteString, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
         return parse(new Buffer().write(byteString), scalarTypeAdapters);
      }

      public Response<GetAllCalibrationsData> parse(BufferedSource source, ScalarTypeAdapters scalarTypeAdapters) throws IOException {
         // Passes this operation so the parser can reach its response mapper and wrapData.
         return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
      }

      /**
       * The root of the response. It holds the calibrations list and provides value equality, a
       * memoised hash and a memoised string.
       */
      public static class GetAllCalibrationsData implements Operation.Data {
         /**
          * The fourth argument true marks calibrations as optional, which is why the constructor
          * stores null as given and why equals and hashCode guard against it. The response name
          * and the field name are the same, so no alias is involved.
          */
         static final ResponseField[] $responseFields = {ResponseField
            .forList("calibrations", "calibrations", null, true, Collections.emptyList())};

         final List<GetAllCalibrationsCalibration> calibrations;

         /**
          * Holds the cached toString result. It is transient so Java serialisation skips it, and
          * volatile so that a value written by one thread is visible to others. If two threads
          * race, both build equal strings.
          */
         private transient volatile String $toString;

         private transient volatile int $hashCode;

         /**
          * $hashCode is written before this flag is set. Both are volatile, so a thread that sees
          * the flag as true also sees the finished hash.
          */
         private transient volatile boolean $hashCodeMemoized;

         /**
          * Stores the list exactly as passed, including null, without any check.
          */
         public GetAllCalibrationsData(List<GetAllCalibrationsCalibration> calibrations) {
            this.calibrations = calibrations;
         }

         public List<GetAllCalibrationsCalibration> calibrations() {
            return this.calibrations;
         }

         @SuppressWarnings("SimplifiableIfStatement")
         @Override
         public boolean equals(Object o) {
            if (o == this) {
               return true;
            }
            if (o instanceof GetAllCalibrationsData) {
               GetAllCalibrationsData that = (GetAllCalibrationsData) o;
               // If both lists are null, the two instances are equal. Otherwise List.equals
               // compares the lists element by element in order, using each calibration's own
               // equals.
               return ((this.calibrations == null) ?
                  (that.calibrations == null) :
                  this.calibrations.equals(that.calibrations));
            }
            return false;
         }

         @Override
         public int hashCode() {
            // Computed on the first call and cached after that. With a null list the result is 1 *
            // 1000003 ^ 0 = 1000003; otherwise it is 1000003 XOR the hash of the list.
            if (!$hashCodeMemoized) {
               int h = 1;
               h *= 1000003;
               h ^= ((calibrations == null) ? 0 : calibrations.hashCode());
               $hashCode = h;
               $hashCodeMemoized = true;
            }
            return $hashCode;
         }

         @Override
         public String toString() {
            if ($toString == null) {
               // Relies on the list's toString, which prints each calibration through its own
               // toString.
               $toString = "Data{" + "calibrations=" + calibrations + "}";
            }
            return $toString;
         }

         @Override
         public ResponseFieldMarshaller marshaller() {
            // Each call returns a new marshaller, and it writes the list under the field described
            // by $responseFields[0].
            return new ResponseFieldMarshaller() {
               @Override
               public void marshal(ResponseWriter writer) {
                  writer.writeList($responseFields[0], calibrations, new ResponseWriter.ListWriter() {
                     @Override
                     public void write(List value, ResponseWriter.ListItemWriter listItemWriter) {
                        // The raw List parameter is cast back to the element type. Each item is
                        // written as a nested object by its own marshaller, so its fields come out
                        // in the order of its $responseFields.
                        for (GetAllCalibrationsCalibration $item : (List<GetAllCalibrationsCalibration>) value) {
                           listItemWriter.writeObject($item.marshaller());
                        }
                     }
                  });
               }
            };
         }

         public static final class Mapper implements ResponseFieldMapper<GetAllCalibrationsData> {
            /**
             * Created once for each Data.Mapper and reused for every list element; the calibration
             * mapper has no fields, so it keeps no state between calls.
             */
            final GetAllCalibrationsCalibration.Mapper calibrationFieldMapper = new GetAllCalibrationsCalibration.Mapper();

            @Override
            public GetAllCalibrationsData map(ResponseReader reader) {
               // readList calls the ListReader once per element, and each element is read as an
               // object and handed to the shared calibration mapper.
               final List<GetAllCalibrationsCalibration> calibrations = reader.readList($responseFields[0], new ResponseReader.ListReader<GetAllCalibrationsCalibration>() {

               @Override
               public GetAllCalibrationsCalibration read(ResponseReader.ListItemReader reader) {
                  return reader.readObject(new ResponseReader.ObjectReader<GetAllCalibrationsCalibration>() {

                  @Override
                  public GetAllCalibrationsCalibration read(ResponseReader reader) {
                     return calibrationFieldMapper.map(reader);
                     }
                  });
                  }
               });

               // The list goes to the constructor without a check, consistent with the optional
               // flag on this field.
               return new GetAllCalibrationsData(calibrations);
            }
         }
      }

      /**
       * One calibration entry. All five fields are declared with false as the fourth argument, and
       * the constructor passes every argument through Utils.checkNotNull with a message naming it.
       */
      public static class GetAllCalibrationsCalibration {
         /**
          * Index 1 must stay the CustomType.ID entry, because both marshaller and Mapper cast
          * $responseFields[1] to ResponseField.CustomTypeField to write and read id.
          */
         static final ResponseField[] $responseFields = {
            ResponseField.forString("__typename", "__typename", null, false, Collections.emptyList()), ResponseField
            .forCustomType("id", "id", null, false, CustomType.ID, Collections.emptyList()), ResponseField
            .forString("kitType", "kitType", null, false, Collections.emptyList()), ResponseField
            .forString("type", "type", null, false, Collections.emptyList()), ResponseField
            .forList("params", "params", null, false, Collections.emptyList()) };

         final String __typename;

         final String id;

         final String kitType;

         final String type;

         /**
          * One number per entry; Mapper reads each with readDouble and marshaller writes each with
          * writeDouble.
          */
         final List<Double> params;

         private transient volatile String $toString;

         private transient volatile int $hashCode;

         /**
          * Uses the same memoisation scheme as the data class: the volatile flag is set only after
          * the hash has been stored.
          */
         private transient volatile boolean $hashCodeMemoized;

         /**
          * Because of the checks below, Mapper cannot build a calibration from a response that
          * lacks any of the five values; it fails with that field's message instead of producing a
          * partial object.
          */
         public GetAllCalibrationsCalibration(String __typename, String id, String kitType, String type,
                                              List<Double> params) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.id = Utils.checkNotNull(id, "id == null");
            this.kitType = Utils.checkNotNull(kitType, "kitType == null");
            this.type = Utils.checkNotNull(type, "type == null");
            this.params = Utils.checkNotNull(params, "params == null");
         }

         public String __typename() {
            return this.__typename;
         }

         public String id() {
            return this.id;
         }

         public String kitType() {
            return this.kitType;
         }

         public String type() {
            return this.type;
         }

         public List<Double> params() {
            // Returns the list this object holds, not a copy.
            return this.params;
         }

         @SuppressWarnings("SimplifiableIfStatement")
         @Override
         public boolean equals(Object o) {
            if (o == this) {
               return true;
            }
            if (o instanceof GetAllCalibrationsCalibration) {
               GetAllCalibrationsCalibration that = (GetAllCalibrationsCalibration) o;
               // There are no null guards here, since every field goes through Utils.checkNotNull in the
               // constructor. A field made nullable would need guarding here and in hashCode, as
               // RegisterUserInsertUser does.
               return this.__typename.equals(that.__typename)
                  && this.id.equals(that.id)
                  && this.kitType.equals(that.kitType)
                  && this.type.equals(that.type)
                  && this.params.equals(that.params);
            }
            return false;
         }

         @Override
         public int hashCode() {
            if (!$hashCodeMemoized) {
               // Each field is folded in, in declaration order, by multiplying by 1000003 and then
               // XORing the field's hash, and int overflow wraps around. The order matters: the
               // hash of __typename is multiplied by 1000003 four more times than the hash of
               // params.
               int h = 1;
               h *= 1000003;
               h ^= __typename.hashCode();
               h *= 1000003;
               h ^= id.hashCode();
               h *= 1000003;
               h ^= kitType.hashCode();
               h *= 1000003;
               h ^= type.hashCode();
               h *= 1000003;
               h ^= params.hashCode();
               $hashCode = h;
               $hashCodeMemoized = true;
            }
            return $hashCode;
         }

         @Override
         public String toString() {
            if ($toString == null) {
               // Labels use the response field names. params prints through List.toString, for
               // example [0.5, 1.0].
               $toString = "Calibration{" + "__typename=" + __typename + ", " + "id=" + id + ", " + "kitType=" + kitType
                  + ", " + "type=" + type + ", " + "params=" + params + "}";
            }
            return $toString;
         }

         public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
               @Override
               public void marshal(ResponseWriter writer) {
                  // Writes indices 0 to 4 in the same order that Mapper reads them. id goes
                  // through writeCustom so that the adapter for CustomType.ID serialises it.
                  writer.writeString($responseFields[0], __typename);
                  writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], id);
                  writer.writeString($responseFields[2], kitType);
                  writer.writeString($responseFields[3], type);
                  writer.writeList($responseFields[4], params, new ResponseWriter.ListWriter() {
                     @Override
                     public void write(List value, ResponseWriter.ListItemWriter listItemWriter) {
                        for (Double $item : (List<Double>) value) {
                           listItemWriter.writeDouble($item);
                        }
                     }
                  });
               }
            };
         }

         public static final class Mapper implements ResponseFieldMapper<GetAllCalibrationsCalibration> {
            @Override
            public GetAllCalibrationsCalibration map(ResponseReader reader) {
               final String __typename = reader.readString($responseFields[0]);
               // The cast assumes the adapter for CustomType.ID produces a String; any other type
               // throws ClassCastException here.
               final String id = (String) reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
               final String kitType = reader.readString($responseFields[2]);
               final String type = reader.readString($responseFields[3]);
               // The ListReader runs once per element, and each element is read with readDouble.
               final List<Double> params = reader.readList($responseFields[4], new ResponseReader.ListReader<Double>() {
                  @Override
                  public Double read(ResponseReader.ListItemReader reader) {
                     return reader.readDouble();
                  }
               });

               // A null in any of the five values makes this constructor fail.
               return new GetAllCalibrationsCalibration(__typename, id, kitType, type, params);
            }
         }
      }
}
