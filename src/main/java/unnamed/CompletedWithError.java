/*
 * The final state of a coroutine that failed.
 */
package unnamed;

public final class CompletedWithError {
    public final Throwable cause;

    public CompletedWithError(Throwable cause) {
        this.cause = cause;
    }
}
