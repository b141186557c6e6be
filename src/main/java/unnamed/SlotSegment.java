/*
 * A segment whose packed int keeps a pointer count in the upper 16 bits and a cleaned-slot count
 * in the low bits. It counts as removed once the whole value equals getMaxSlots, meaning no
 * pointers remain and every slot is cleaned, and a next segment exists.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public abstract class SlotSegment extends SegmentBase implements Removable {
    public static final AtomicIntegerFieldUpdater stateUpdater =
        AtomicIntegerFieldUpdater.newUpdater(SlotSegment.class, "cleanedAndPointers");
    public final long index;
    // Upper 16 bits: pointer count; lower bits: cleaned slot count.
    private volatile int cleanedAndPointers;

    public SlotSegment(long id, LinkedNode prev, int guardCount) {
        super(prev);
        index = id;
        // Each starting pointer adds 65536. For example, guardCount 2 starts the value at 131072.
        cleanedAndPointers = guardCount << 16;
    }

    public abstract int getMaxSlots();
    public abstract void cleanupSlot(int i, ExecContext context);

    @Override
    public final boolean isRemoved() {
        return stateUpdater.get(this) == getMaxSlots() && getNextSegment() != null;
    }

    public final boolean removePointer() {
        // Subtracting 65536 drops one pointer. The result is true only when this drop leaves the
        // segment removable.
        return stateUpdater.addAndGet(this, -65536) == getMaxSlots() && getNextSegment() != null;
    }

    public final void onSlotCleaned() {
        // Adds one cleaned slot and calls removeSegment when the packed value reaches SLOT_COUNT.
        if (stateUpdater.incrementAndGet(this) == SegmentConstants.SLOT_COUNT) {
            removeSegment();
        }
    }

    public final boolean tryAddPointer() {
        while (true) {
            int cur = stateUpdater.get(this);
            // Refuses to add a pointer to a segment that is already removable, and retries the CAS
            // only when another thread changed the value.
            if (cur == getMaxSlots() && getNextSegment() != null) {
                return false;
            }
            if (stateUpdater.compareAndSet(this, cur, cur + 65536)) {
                return true;
            }
        }
    }
}
