/*
 * An immutable description of a folding feature. The constructor rejects a rectangle with zero
 * width and height, and one that touches neither the left nor the top window edge. Equality
 * compares bounds by value and type and state by reference, and hashCode combines the same three
 * fields.
 */
package unnamed;

public final class FoldInfo {
    public final FoldingBounds bounds;
    public final Marker type;
    public final Marker state;

    public FoldInfo(FoldingBounds bounds, Marker type, Marker state) {
        this.bounds = bounds;
        this.type = type;
        this.state = state;

        int left = bounds.left;
        int top = bounds.top;
        int right = bounds.right;
        int bottom = bounds.bottom;

        // Only an empty rectangle fails here. A zero-width, full-height rectangle such as a
        // vertical line is accepted.
        if (right - left == 0 && bottom - top == 0) {
            ArgumentChecks.fail("Bounds must be non zero");
        }

        // For example, bounds with left 0 and top 100 pass because left is 0, while left 10 and
        // top 20 fail.
        if (left != 0 && top != 0) {
            ArgumentChecks.fail("Bounding rectangle must start at the top or left window edge for folding features");
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        Class clazz = other != null ? other.getClass() : null;
        if (!FoldInfo.class.equals(clazz)) {
            return false;
        }

        FoldInfo feature = (FoldInfo) other;

        if (!bounds.equals(feature.bounds)) {
            return false;
        }

        // The markers are compared by reference, so equal features must share the same Marker
        // instances.
        if (type != feature.type) {
            return false;
        }

        return state == feature.state;
    }

    @Override
    public int hashCode() {
        int result = bounds.hashCode();
        result = 31 * result + type.hashCode();
        return 31 * result + state.hashCode();
    }

    @Override
    public String toString() {
        return FoldInfo.class.getSimpleName() + " { " + bounds + ", type=" + type + ", state=" + state + " }";
    }
}
