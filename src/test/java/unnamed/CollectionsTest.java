/*
 * Tests collection and platform helpers under Robolectric: a read-through sub-list view over a
 * BaseList backed by an array, an iterator that is itself the map entry and edits a packed
 * key/value array in place, ListUtils.toList for zero, one and many elements, array range copying
 * and comma joining, the SDK-compat implementation choice and the app's own package info. Each
 * test builds its own inputs and shares no state with the others.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    /**
     * Reads size and elements straight from the varargs array on every call, so later writes to
     * that array show through any view built on it.
     */
    static BaseList list(Object... items) {
        return new BaseList(0) {
            public int getSize() {
                return items.length;
            }

            public Object get(int index) {
                return items[index];
            }
        };
    }

    @Test
    public void subListReadsThroughWithNestedOffsets() {
        Object[] items = {0, 1, 2, 3, 4, 5};
        // The view covers base indices 2 to 4; nesting adds offsets, so view.subList(1, 3) reads
        // base indices 3 and 4.
        List view = list(items).subList(2, 5);
        assertEquals(List.of(2, 3, 4), view);
        // Written after the view exists to prove the view reads through rather than holding a
        // copy.
        items[3] = "three";
        assertEquals(List.of("three", 4), view.subList(1, 3));
        // The view's size is 3, so index 3 and an end of 4 are out of range, while a start after
        // the end is a different error.
        assertThrows(IndexOutOfBoundsException.class, () -> view.get(3));
        assertThrows(IndexOutOfBoundsException.class, () -> view.subList(1, 4));
        assertThrows(IllegalArgumentException.class, () -> view.subList(2, 1));
    }

    @Test
    public void mapEntryIteratorWalksSetsAndRemoves() {
        // Three key/value pairs flattened as key, value, key, value; the second argument is the
        // pair count.
        PackedArrayMap map = new PackedArrayMap(new Object[]{"a", 1, "b", 2, "c", 3}, 3);
        MapEntryIterator entries = new MapEntryIterator(new ArrayMapView(map));
        // Before the first next() there is no current entry, so the accessors throw; next()
        // returns the iterator itself as the entry.
        assertThrows(UnsupportedOperationException.class, entries::getKey);
        assertSame(entries, entries.next());
        assertEquals(new AbstractMap.SimpleEntry<>("a", 1), entries);
        // Equality and hash code follow the Map.Entry contract, so it compares equal to a
        // SimpleEntry with the same key and value.
        assertEquals(new AbstractMap.SimpleEntry<>("a", 1).hashCode(), entries.hashCode());
        assertNotEquals(new AbstractMap.SimpleEntry<>("a", 2), entries);
        entries.next();
        // setValue writes into the array and returns the old value, 2.
        assertEquals(2, entries.setValue(20));
        entries.remove();
        // A second remove without a next() between is refused, and the removed entry can no longer
        // be read.
        assertThrows(IllegalStateException.class, entries::remove);
        assertThrows(UnsupportedOperationException.class, entries::getValue);
        assertEquals("c=3", entries.next().toString());
        assertTrue(!entries.hasNext());
        assertEquals(2, map.size);
        // Removing the "b" pair shifts the "c" pair two slots left and clears the last two slots;
        // size drops from 3 to 2.
        assertEquals(Arrays.asList("a", 1, "c", 3, null, null), Arrays.asList(map.array));
    }

    @Test
    public void toListForZeroOneAndMany() {
        // An empty iterator yields the shared empty instance rather than a new list.
        assertSame(EmptyLists.INSTANCE, ListUtils.toList(() -> new ArrayList<>().iterator()));
        assertEquals(List.of("x"), ListUtils.toList(() -> List.of("x").iterator()));
        assertEquals(List.of(1, 2, 3), ListUtils.toList(() -> List.of(1, 2, 3).iterator()));
    }

    @Test
    public void arrayCopyRangeAndCommaJoin() {
        Object[] destination = new Object[5];
        // Copies source indices 1 to 3 (end 4 exclusive) to destination indices 2 to 4: "b" to 2,
        // "c" to 3, "d" to 4.
        ArrayUtils.copyRange(new Object[]{"a", "b", "c", "d"}, destination, 2, 1, 4);
        assertEquals(Arrays.asList(null, null, "b", "c", "d"), Arrays.asList(destination));
        // Elements are joined with bare commas and no spaces; an empty array gives an empty
        // string.
        assertEquals("1,x,c", ArrayUtils.joinToString(new Object[]{1, "x", 'c'}));
        assertEquals("", ArrayUtils.joinToString(new Object[0]));
    }

    @Test
    public void sdkCompatPicksTheCurrentImplOnSdk35() {
        assertEquals(35, (int) SdkInfo.sdkVersion);
        assertTrue(SdkCompat.impl instanceof CurrentCompatImpl);
    }

    @Test
    public void selfPackageInfoIsTheAppsOwn() throws Exception {
        assertEquals("com.example.dgt_vpn", PackageInfoHelper.selfPackageInfo(
                RuntimeEnvironment.getApplication().getPackageManager(), RuntimeEnvironment.getApplication()).packageName);
    }
}
