/*
 * Argument failure; fail always throws.
 */
package unnamed;

public abstract class ArgumentChecks {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
