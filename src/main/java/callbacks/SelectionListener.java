package callbacks;

/**
 * The Interface SelectionListener.
 * 
 */
public interface SelectionListener<T> extends BaseListener<T> {

}
