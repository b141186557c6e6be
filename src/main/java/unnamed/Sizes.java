/*
 * The number of values in a 4x4 transform.
 */
package unnamed;

public abstract class Sizes {
    public static final int base = 16;
}
