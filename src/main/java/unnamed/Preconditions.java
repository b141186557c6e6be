/*
 * Throwing helpers; each always throws, so a caller's return after one is never reached.
 */
package unnamed;

/**
 * Each helper picks its own exception type: IllegalStateException for fail,
 * IllegalArgumentException for failWith and throwIllegalArgument.
 */
public abstract class Preconditions {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * The value is appended by string concatenation, so a null value prints as null.
     */
    public static void failWith(String message, Object value) {
        throw new IllegalArgumentException(message + value);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwUnsupported(String message) {
        throw new UnsupportedOperationException(message);
    }

    /**
     * Labels and numbers are joined with no separators, so "index: ", 7, ", size: ", 3 gives
     * "index: 7, size: 3".
     */
    public static void throwIndexOutOfBounds(String indexLabel, int index, String sizeLabel, int size) {
        throw new IndexOutOfBoundsException(indexLabel + index + sizeLabel + size);
    }
}
