/*
 * A single-decision cell. decide asks propose for a candidate, then tries to move the volatile
 * field from UNDECIDED to that candidate by CAS. A caller that arrives late or loses the race
 * adopts the stored value instead. Every caller then runs onDecided with its own tag and the one
 * winning result, so all callers return the same object.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class Consensus {
    public static final AtomicReferenceFieldUpdater updater =
        AtomicReferenceFieldUpdater.newUpdater(Consensus.class, Object.class, "_consensus");
    private volatile Object _consensus = Sentinels.UNDECIDED;
    public abstract Marker propose(Object value);
    public abstract void onDecided(Object value, Object result);

    /** Decides once: the first proposal stored by CAS wins and is passed to onDecided. */
    public final Object decide(Object tag) {
        AtomicReferenceFieldUpdater upd = Consensus.updater;
        Object result = upd.get(this);
        Marker undecided = Sentinels.UNDECIDED;
        if (result == undecided) {
            // propose may run in several threads at once, and only one of their results is kept.
            // The field is re-read afterwards because another thread may have decided while
            // propose ran.
            Marker proposed = propose(tag);
            result = upd.get(this);
            if (result == undecided) {
                while (true) {
                    if (upd.compareAndSet(this, undecided, proposed)) {
                        result = proposed;
                        break;
                    } else if (upd.get(this) != undecided) {
                        result = upd.get(this);
                        break;
                    }
                }
            }
        }
        onDecided(tag, result);
        return result;
    }

    @Override public final String toString() {
        String name = getClass().getSimpleName();
        // Uses the identity hash rather than hashCode, so subclasses cannot change how the
        // instance is labelled.
        return name + "@" + Sentinels.identityHash(this);
    }
}
