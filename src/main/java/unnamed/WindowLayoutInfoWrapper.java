/*
 * Value wrapper around a list of display features, whose equality, hash code and text all come
 * from that list alone. equals requires the exact same class. toString renders two features a and
 * b as "WindowLayoutInfo{ DisplayFeatures[a, b] }".
 */
package unnamed;

import java.util.List;

public final class WindowLayoutInfoWrapper {
    public final List displayFeatures;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && WindowLayoutInfoWrapper.class.equals(obj.getClass())) {
            return this.displayFeatures.equals(((WindowLayoutInfoWrapper) obj).displayFeatures);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.displayFeatures.hashCode();
    }

    @Override
    public final String toString() {
        return CollectionUtils.joinToString(this.displayFeatures, ", ", "WindowLayoutInfo{ DisplayFeatures[", "] }", null);
    }

    public WindowLayoutInfoWrapper(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
