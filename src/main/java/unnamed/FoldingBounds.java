/*
 * An immutable rectangle compared by value.
 */
package unnamed;

/**
 * Holds a rectangle's four edges and compares, hashes and prints it by those values, so equal
 * rectangles act as one map key.
 */
public final class FoldingBounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public FoldingBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FoldingBounds)) {
            return false;
        }
        FoldingBounds bounds = (FoldingBounds) other;
        return left == bounds.left && top == bounds.top && right == bounds.right && bottom == bounds.bottom;
    }

    @Override
    public int hashCode() {
        // Folds the edges with multiplier 31 in left, top, right, bottom order, the fields equals
        // checks; for 1,2,3,4 it gives ((31+2)*31+3)*31+4 = 31810.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }

    @Override
    public String toString() {
        return "Bounds { [" + left + "," + top + "," + right + "," + bottom + "] }";
    }
}
