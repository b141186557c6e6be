/*
 * Receives the outcome of an asynchronous operation.
 */
package unnamed;

public interface ResultCallback {
    void onSuccess(Object result);

    void onError(Exception exception);
}
