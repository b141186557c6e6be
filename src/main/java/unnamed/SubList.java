/*
 * A fixed-length view of a BaseList starting at offset. Reads add the offset and go to the source,
 * so changes to source elements show through.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SubList extends BaseList implements RandomAccess {
    public final BaseList source;
    public final int offset;
    public final int length;

    public SubList(BaseList list, int fromIndex, int toIndex) {
        super(0);
        this.source = list;
        this.offset = fromIndex;
        // The range is checked against the source size once, so fromIndex 2 and toIndex 5 on a
        // list of 10 give length 3.
        CollectionHelpers.checkRangeIndexes(fromIndex, toIndex, list.getSize());
        this.length = toIndex - fromIndex;
    }

    @Override
    public final int getSize() {
        return this.length;
    }

    @Override
    public final Object get(int i) {
        int size = this.length;
        if (i < 0 || i >= size) {
            Preconditions.throwIndexOutOfBounds("index: ", i, ", size: ", size);
            return null;
        }
        return this.source.get(this.offset + i);
    }

    @Override
    public final java.util.List subList(int fromIndex, int toIndex) {
        CollectionHelpers.checkRangeIndexes(fromIndex, toIndex, this.length);
        int start = this.offset;
        // Nested views point at the original source with offsets added: subList(1, 2) on a view at
        // offset 2 covers source indices 3 to 4.
        return new SubList(this.source, fromIndex + start, start + toIndex);
    }
}
