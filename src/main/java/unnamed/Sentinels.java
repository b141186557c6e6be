/*
 * Shared sentinel values, and the identity hash used in instance labels.
 */
package unnamed;

public abstract class Sentinels {
    public static final Marker UNDECIDED = new Marker("UNDECIDED");

    public static String identityHash(Object value) {
        return Integer.toHexString(System.identityHashCode(value));
    }
}
