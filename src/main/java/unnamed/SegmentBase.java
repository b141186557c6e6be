/*
 * A segment appended after prev. removeSegment unlinks it from its neighbours; the tail, which has
 * no next segment, stays.
 */
package unnamed;

public abstract class SegmentBase extends LinkedNode {
    public SegmentBase(LinkedNode prev) {
        super(prev);
        if (prev != null) {
            prev.next = this;
        }
    }

    public final SegmentBase getNextSegment() {
        return (SegmentBase) next;
    }

    public final void removeSegment() {
        LinkedNode after = next;
        if (after == null) {
            return;
        }
        LinkedNode before = prev;
        after.prev = before;
        if (before != null) {
            before.next = after;
        }
    }
}
