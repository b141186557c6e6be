/*
 * A one-element list, and the range check that list views run.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Wraps one item in an immutable one-element list, and checks a view's index range against a size.
 */
public abstract class CollectionHelpers {
    public static List listOf(Object item) {
        return Collections.singletonList(item);
    }

    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        // Checked after the bounds, so from 4, to 2 with size 5 gives IllegalArgumentException;
        // equal indexes, an empty range, pass.
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }
}
