/*
 * A callback whose onComplete reports that a piece of work finished.
 */
package callbacks;

public interface Completable<T> {
    public void onComplete();
}
