/*
 * Array helpers: a range copy with System.arraycopy's arguments reordered, and a comma join.
 */
package unnamed;

import java.util.Arrays;

public abstract class ArrayUtils extends SafeOps {
    /**
     * Copies endIndex minus startIndex items, so copyRange(src, dst, 2, 1, 4) copies src[1..3]
     * into dst[2..4].
     */
    public static final void copyRange(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    /**
     * Elements are separated by a bare comma with no space, so {1, 2} gives "1,2" and an empty
     * array gives an empty string.
     */
    public static String joinToString(Object[] array) {
        return CollectionUtils.joinToString(Arrays.asList(array), ",", null, null, null);
    }
}
