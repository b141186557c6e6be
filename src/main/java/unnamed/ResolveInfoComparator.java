/*
 * Orders app rows by their "label", ignoring case.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

public final class ResolveInfoComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return String.CASE_INSENSITIVE_ORDER.compare((String) ((Map) first).get("label"), (String) ((Map) second).get("label"));
    }
}
