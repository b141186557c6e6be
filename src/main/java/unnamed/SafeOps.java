/*
 * Null-safe equality and closing with an earlier failure kept as the primary one.
 */
package unnamed;

import java.io.Closeable;

public abstract class SafeOps {
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Closes, adding a failure to close to cause as suppressed when cause is not null. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws java.io.IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
