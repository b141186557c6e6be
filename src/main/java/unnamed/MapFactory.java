/*
 * HashMap sizing and an insertion-ordered map built from pairs.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapFactory {
    /** The capacity at which a HashMap holds count entries without rehashing. */
    public static int mapCapacity(int count) {
        if (count < 3) {
            return count + 1;
        }
        return count < (1 << 30) ? (int) (count / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    public static Map mapOf(KeyValuePair... pairs) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(pairs.length));
        for (KeyValuePair pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
