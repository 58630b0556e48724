package callbacks;

import com.apollographql.apollo.ApolloCall;

/**
 * The Interface DismissListener.
 * 
 */
public interface DismissListener<T> extends ApolloCall<T> {

}
