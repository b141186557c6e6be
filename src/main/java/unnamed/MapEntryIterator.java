/*
 * Iterates a PackedArrayMap-backed map and is itself the Map.Entry for the current position, so
 * next returns the same object each time and a held entry follows the iterator. Entry methods read
 * through ArrayMapView.getEntryValue, with column 0 for the key and 1 for the value. They work
 * only while valid is set by next; before the first next or after remove they fail through
 * Preconditions.throwUnsupported.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapEntryIterator implements Iterator, Map.Entry {
    public final ArrayMapView map;
    /**
     * True from next until remove; it gates every entry method and remove.
     */
    public boolean valid;

    public MapEntryIterator(ArrayMapView map) {
        this.map = map;
        this.valid = false;
        // With 3 entries end is 2 and index starts at -1, so next yields indices 0, 1 and 2.
        this.end = ((PackedArrayMap) map.store).size - 1;
        this.index = -1;
    }

    public int end;
    public int index;

    public boolean equals(Object obj) {
        if (this.valid) {
            if (!(obj instanceof Map.Entry)) {
                return false;
            }
            Map.Entry entry = (Map.Entry) obj;
            Object key = entry.getKey();
            Object currentKey = this.map.getEntryValue(this.index, 0);
            // Keys match when identical or, when non-null, equal; a null key matches only null.
            if (key != currentKey && (key == null || !key.equals(currentKey))) {
                return false;
            }
            Object value = entry.getValue();
            Object currentValue = this.map.getEntryValue(this.index, 1);
            return value == currentValue || value != null && value.equals(currentValue);
        }
        Preconditions.throwUnsupported("This container does not support retaining Map.Entry objects");
        return false;
    }

    public Object getKey() {
        if (this.valid) {
            return this.map.getEntryValue(this.index, 0);
        }
        Preconditions.throwUnsupported("This container does not support retaining Map.Entry objects");
        return null;
    }

    public Object getValue() {
        if (this.valid) {
            return this.map.getEntryValue(this.index, 1);
        }
        Preconditions.throwUnsupported("This container does not support retaining Map.Entry objects");
        return null;
    }

    public boolean hasNext() {
        return this.index < this.end;
    }

    public int hashCode() {
        int keyHash;
        if (this.valid) {
            int valueHash = 0;
            Object key = this.map.getEntryValue(this.index, 0);
            Object value = this.map.getEntryValue(this.index, 1);
            if (key != null) {
                keyHash = key.hashCode();
            } else {
                keyHash = 0;
            }
            if (value != null) {
                valueHash = value.hashCode();
            }
            // Key hash XOR value hash, with null counting as 0, as Map.Entry requires.
            return valueHash ^ keyHash;
        }
        Preconditions.throwUnsupported("This container does not support retaining Map.Entry objects");
        return 0;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.index++;
        this.valid = true;
        return this;
    }

    public void remove() {
        if (this.valid) {
            // Decrementing index and end keeps the remaining range aligned after the entry at
            // index is removed; clearing valid makes a second remove throw IllegalStateException.
            this.map.removeAt(this.index);
            this.index--;
            this.end--;
            this.valid = false;
            return;
        }
        throw new IllegalStateException();
    }

    public Object setValue(Object obj) {
        if (!this.valid) {
            Preconditions.throwUnsupported("This container does not support retaining Map.Entry objects");
            return null;
        }
        int position = this.index;
        PackedArrayMap packedMap = (PackedArrayMap) this.map.store;
        // Keys and values are interleaved; the value follows its key.
        int slot = (position << 1) + 1;
        Object[] entries = packedMap.array;
        Object previous = entries[slot];
        entries[slot] = obj;
        return previous;
    }

    public String toString() {
        return getKey() + "=" + getValue();
    }
}
