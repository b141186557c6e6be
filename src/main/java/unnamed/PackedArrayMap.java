/*
 * A map stored in one array of interleaved keys and values: key i at 2i, its value at 2i + 1.
 */
package unnamed;

public final class PackedArrayMap {
    public Object[] array;
    public int size;

    public PackedArrayMap(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }
}
