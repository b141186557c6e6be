/*
 * The listeners of one context and its last layout. accept turns the extension's folding features
 * into FoldInfo (skipping unknown types and states and invalid bounds), keeps the result and tells
 * every listener; a listener that joins later is told the last layout at once.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;

import androidx.window.extensions.layout.DisplayFeature;
import androidx.window.extensions.layout.FoldingFeature;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowContextEntry implements LayoutInfoConsumer {
    /**
     * Shared Marker instances; FoldInfo receives these exact objects as the fold's type and state.
     */
    public static final Marker FOLD = new Marker("FOLD");
    public static final Marker HINGE = new Marker("HINGE");
    public static final Marker FLAT = new Marker("FLAT");
    public static final Marker HALF_OPENED = new Marker("HALF_OPENED");

    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Insertion ordered, so listeners are told in the order they joined; adding the same listener
     * twice keeps one entry.
     */
    public final Set listeners = new LinkedHashSet();
    /**
     * Null until the first accept; it is read and replaced only while the lock is held.
     */
    public WindowLayoutInfoWrapper lastInfo;

    public WindowContextEntry(Context context) {
        this.context = context;
    }

    @Override
    public void accept(WindowLayoutInfo info) {
        ArrayList features = new ArrayList();
        for (DisplayFeature feature : info.getDisplayFeatures()) {
            if (!(feature instanceof FoldingFeature)) {
                continue;
            }
            FoldingFeature folding = (FoldingFeature) feature;
            // A type other than fold or hinge, or a state other than flat or half opened, maps to
            // null, and the check inside the try then drops the feature.
            Marker type = folding.getType() == FoldingFeature.TYPE_FOLD ? FOLD : folding.getType() == FoldingFeature.TYPE_HINGE ? HINGE : null;
            Marker state = folding.getState() == FoldingFeature.STATE_FLAT ? FLAT : folding.getState() == FoldingFeature.STATE_HALF_OPENED ? HALF_OPENED : null;
            Rect bounds = folding.getBounds();
            try {
                if (type != null && state != null) {
                    features.add(new FoldInfo(new FoldingBounds(bounds.left, bounds.top, bounds.right, bounds.bottom), type, state));
                }
            } catch (IllegalArgumentException invalidBounds) {
                // A feature with invalid bounds is left out.
            }
        }
        // The list is built outside the lock. Storing and notifying under the lock means a
        // listener added concurrently receives the new layout either in addListener or in this
        // loop.
        lock.lock();
        try {
            lastInfo = new WindowLayoutInfoWrapper(features);
            for (Object listener : listeners) {
                ((LayoutListener) listener).accept(lastInfo);
            }
        } finally {
            lock.unlock();
        }
    }

    public void addListener(LayoutListener listener) {
        lock.lock();
        try {
            // The newcomer is told the current layout before it joins the set, so this call hands
            // it that layout once and a concurrent accept cannot deliver it a second time.
            if (lastInfo != null) {
                listener.accept(lastInfo);
            }
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }
}
