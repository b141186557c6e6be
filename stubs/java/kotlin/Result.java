/*
 * Stand-in for kotlin.Result as the code calls it: a result is the value itself, or a Failure
 * holding the exception. kotlin-stdlib is served, but its Result can't be called from Java under
 * these names (constructor_impl, exceptionOrNull_impl), and one package can't come from two places.
 */
package kotlin;

import java.io.Serializable;

public final class Result {
    private Result() {
    }

    public static Object constructor_impl(Object value) {
        return value;
    }

    public static Throwable exceptionOrNull_impl(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
