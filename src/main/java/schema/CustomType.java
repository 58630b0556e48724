/*
 * Declares one Apollo custom scalar, mapping the GraphQL ID type to java.lang.String.
 */
package schema;

import com.apollographql.apollo.api.ScalarType;

public enum CustomType implements ScalarType {
  ID {
    @Override public String typeName() {
      return "ID";
    }

    @Override public String className() {
      return "java.lang.String";
    }
  }
}
