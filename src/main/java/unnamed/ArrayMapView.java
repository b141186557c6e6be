/*
 * Reads and removes the entries of a PackedArrayMap by index: column 0 is the key, 1 the value.
 */
package unnamed;

public final class ArrayMapView {
    public final Object store;

    public ArrayMapView(PackedArrayMap store) {
        this.store = store;
    }

    public Object getEntryValue(int index, int column) {
        return ((PackedArrayMap) store).array[(index << 1) + column];
    }

    /** Removes the entry at index; the later entries shift down by one. */
    public void removeAt(int index) {
        PackedArrayMap map = (PackedArrayMap) store;
        System.arraycopy(map.array, (index + 1) << 1, map.array, index << 1, (map.size - index - 1) << 1);
        map.size--;
        map.array[map.size << 1] = null;
        map.array[(map.size << 1) + 1] = null;
    }
}
