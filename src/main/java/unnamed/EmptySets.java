/*
 * The shared immutable empty set.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public abstract class EmptySets {
    public static final Set INSTANCE = Collections.emptySet();
}
