package it.braneno;

import java.util.Collections;
import java.util.List;

import l1.l_2;
import l1.m_2;
import l1.n_2;
import l1.o_2;
import l1.p_2;
import l1.r_2;

import n1.k_2;
import n1.q_2;
import n1.t_2;

import schema.CustomType;

import xa.e_2;
import xa.g_2;
import xa.h_2;

/**
 * Wrapper for the GetAllCalibrations query. It takes no input, and its response type and wrapped
 * data type are the same class, so wrapData returns its argument unchanged.
 */
public final class GetAllCalibrationsQuery
      implements n_2<GetAllCalibrationsQuery.GetAllCalibrationsData, GetAllCalibrationsQuery.GetAllCalibrationsData, l_2.c_2> {
      public static final String OPERATION_ID = "17348722b2d1ba07ca57fdf52b2eb293ca58f74b27e2bfd2a39f0b6bbb6dfe90";

      /**
       * The five selected fields match GetAllCalibrationsCalibration.$responseFields by name and
       * order. Adding or removing one here needs the same change there, in its constructor and in
       * its Mapper.
       */
      public static final String QUERY_DOCUMENT = k_2.a("query GetAllCalibrations {\n" + "  calibrations {\n" + "    __typename\n" + "    id\n" + "    kitType\n" + "    type\n" + "    params\n" + "  }\n" + "}");

      public static final m_2 OPERATION_NAME = new m_2() {
      @Override public String name() {
         return "GetAllCalibrations";
         }
      };

      /**
       * The document declares no variables, so every instance returns the same shared l_2.a value.
       */
      private final l_2.c_2 variables = l_2.a;

      public GetAllCalibrationsQuery() {
      }

      @Override public String operationId() {
         return OPERATION_ID;
      }

      @Override public String queryDocument() {
         return QUERY_DOCUMENT;
      }

      @Override public l_2.c_2 variables() {
         return variables;
      }

      @Override public m_2 name() {
         return OPERATION_NAME;
      }

      @Override public n1.m_2<GetAllCalibrationsData> responseFieldMapper() {
         return new GetAllCalibrationsData.Mapper();
      }

      @Override public GetAllCalibrationsData wrapData(GetAllCalibrationsData data) {
         return data;
      }

      public static Builder builder() {
         return new Builder();
      }

      /**
       * There is nothing to set, so each build() returns a new query equal in behaviour to any
       * other.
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
       * withQueryDocument is true, so the full document text goes in the body, with r_2.c_4 as the
       * scalar adapters.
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

      /**
       * Every parse overload ends in q_2.b. The overloads without an adapters argument use
       * r_2.c_4, the same default as composeRequestBody().
       */
      public o_2<GetAllCalibrationsData> parse(g_2 source) {
         return parse(source, r_2.c_4);
      }

      public o_2<GetAllCalibrationsData> parse(h_2 byteString) {
         return parse(byteString, r_2.c_4);
      }


      /**
       * Raw bytes are first written into a fresh e_2 buffer via U, so they can go through the g_2
       * overload.
       */
      public o_2<GetAllCalibrationsData> parse(h_2 byteString, r_2 scalarTypeAdapters) {
         return parse(new e_2().U(byteString), scalarTypeAdapters);
      }

      public o_2<GetAllCalibrationsData> parse(g_2 source, r_2 scalarTypeAdapters) {
         return q_2.b(source, this, scalarTypeAdapters);
      }

      /**
       * Top-level response data. The calibrations entry is declared with true as its fourth
       * argument and is stored as given, so null is a valid state distinct from an empty list.
       */
      public static class GetAllCalibrationsData implements l_2.b_2 {
         static final p_2[] $responseFields = {p_2
            .b("calibrations", "calibrations", null, true, Collections.emptyList())};

         final List<GetAllCalibrationsCalibration> calibrations;

         private transient volatile String $toString;

         private transient volatile int $hashCode;

         private transient volatile boolean $hashCodeMemoized;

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
               return ((this.calibrations == null) ?
                  (that.calibrations == null) :
                  this.calibrations.equals(that.calibrations));
            }
            return false;
         }

         @Override
         public int hashCode() {
            // The hash is computed once and cached. The list must not be modified after
            // construction, or the cached hashCode and toString go stale.
            if (!$hashCodeMemoized) {
               int h = 1;
               h *= 1000003;
               // With a null list, h = 1 * 1000003 ^ 0 = 1000003.
               h ^= ((calibrations == null) ? 0 : calibrations.hashCode());
               // The value is stored before the volatile flag is set, so a thread that sees
               // $hashCodeMemoized as true also sees the stored hash.
               $hashCode = h;
               $hashCodeMemoized = true;
            }
            return $hashCode;
         }

         @Override
         public String toString() {
            // This string is built on first call and reused, so later changes to the list will not
            // show.
            if ($toString == null) {
               $toString = "Data{" + "calibrations=" + calibrations + "}";
            }
            return $toString;
         }

         @Override
         public n1.n_2 marshaller() {
            return new n1.n_2() {
               @Override
               public void marshal(n1.p_2 writer) {
                  // Items are written in list order, each through its own marshaller.
                  writer.d($responseFields[0], calibrations, new n1.p_2.b_2() {
                     @Override
                     public void write(List value, n1.p_2.a_2 listItemWriter) {
                        for (GetAllCalibrationsCalibration $item : (List<GetAllCalibrationsCalibration>) value) {
                           listItemWriter.b($item.marshaller());
                        }
                     }
                  });
               }
            };
         }

         public static final class Mapper implements n1.m_2<GetAllCalibrationsData> {
            /**
             * One field mapper is created per Mapper and reused for every list item.
             */
            final GetAllCalibrationsCalibration.Mapper calibrationFieldMapper = new GetAllCalibrationsCalibration.Mapper();

            @Override
            public GetAllCalibrationsData map(n1.o_2 reader) {
               // reader.b walks the list, and for each item reader.a hands a nested object reader
               // to calibrationFieldMapper.
               final List<GetAllCalibrationsCalibration> calibrations = reader.b($responseFields[0], new n1.o_2.b_2<GetAllCalibrationsCalibration>() {

               @Override
               public GetAllCalibrationsCalibration read(n1.o_2.a_2 reader) {
                  return reader.a(new n1.o_2.c_2<GetAllCalibrationsCalibration>() {

                  @Override
                  public GetAllCalibrationsCalibration read(n1.o_2 reader) {
                     return calibrationFieldMapper.map(reader);
                     }
                  });
                  }
               });

               return new GetAllCalibrationsData(calibrations);
            }
         }
      }

      /**
       * One calibration entry. All five fields are declared with false as the fourth argument, and
       * the constructor passes every argument through t_2.b with a message naming it.
       */
      public static class GetAllCalibrationsCalibration {
         /**
          * Index 1 must stay the CustomType.ID entry, because both marshaller and Mapper cast
          * $responseFields[1] to p_2.d_2 to write and read id.
          */
         static final p_2[] $responseFields = {
            p_2.d("__typename", "__typename", null, false, Collections.emptyList()), p_2
            .a("id", "id", null, false, CustomType.ID, Collections.emptyList()), p_2
            .d("kitType", "kitType", null, false, Collections.emptyList()), p_2
            .d("type", "type", null, false, Collections.emptyList()), p_2
            .b("params", "params", null, false, Collections.emptyList()) };

         final String __typename;

         final String id;

         final String kitType;

         final String type;

         final List<Double> params;

         private transient volatile String $toString;

         private transient volatile int $hashCode;

         private transient volatile boolean $hashCodeMemoized;

         public GetAllCalibrationsCalibration(String __typename, String id, String kitType, String type,
                                              List<Double> params) {
            this.__typename = t_2.b(__typename, "__typename == null");
            this.id = t_2.b(id, "id == null");
            this.kitType = t_2.b(kitType, "kitType == null");
            this.type = t_2.b(type, "type == null");
            this.params = t_2.b(params, "params == null");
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
               // There are no null guards here, since every field goes through t_2.b in the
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
               // Each field is mixed in by multiplying by 1000003 and then XOR-ing its hash, so
               // field order matters: swapping two fields changes the result.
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
               $toString = "Calibration{" + "__typename=" + __typename + ", " + "id=" + id + ", " + "kitType=" + kitType
                  + ", " + "type=" + type + ", " + "params=" + params + "}";
            }
            return $toString;
         }

         public n1.n_2 marshaller() {
            return new n1.n_2() {
               @Override
               public void marshal(n1.p_2 writer) {
                  writer.b($responseFields[0], __typename);
                  writer.a((p_2.d_2) $responseFields[1], id);
                  writer.b($responseFields[2], kitType);
                  writer.b($responseFields[3], type);
                  // params is written element by element as doubles, in list order.
                  writer.d($responseFields[4], params, new n1.p_2.b_2() {
                     @Override
                     public void write(List value, n1.p_2.a_2 listItemWriter) {
                        for (Double $item : (List<Double>) value) {
                           listItemWriter.a($item);
                        }
                     }
                  });
               }
            };
         }

         public static final class Mapper implements n1.m_2<GetAllCalibrationsCalibration> {
            @Override
            public GetAllCalibrationsCalibration map(n1.o_2 reader) {
               final String __typename = reader.c($responseFields[0]);
               // id comes through the custom-type field and is cast to String. If the
               // CustomType.ID mapping yields anything else, this cast throws ClassCastException.
               final String id = (String) reader.a((p_2.d_2) $responseFields[1]);
               final String kitType = reader.c($responseFields[2]);
               final String type = reader.c($responseFields[3]);
               final List<Double> params = reader.b($responseFields[4], new n1.o_2.b_2<Double>() {
                  @Override
                  public Double read(n1.o_2.a_2 reader) {
                     // Each element of params is read as a double.
                     return reader.readDouble();
                  }
               });

               return new GetAllCalibrationsCalibration(__typename, id, kitType, type, params);
            }
         }
      }
}
