package callbacks;

import com.apollographql.apollo.ApolloCall;

/**
 * The Interface SelectionListener.
 * 
 */
public interface SelectionListener<T> extends ApolloCall<T> {

}
