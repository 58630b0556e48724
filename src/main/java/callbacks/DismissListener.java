package callbacks;

/**
 * The Interface DismissListener.
 * 
 */
public interface DismissListener<T> extends BaseListener<T> {

}
