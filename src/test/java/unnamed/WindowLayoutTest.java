/*
 * Tests WindowLayoutRegistry against a fake device component: listeners attached for one activity
 * share a single device subscription until the last is disposed, device layouts are turned into
 * fold features, non-activity contexts get one empty layout at once, and fold bounds and the
 * layout wrapper are validated. The registry, device and both listeners are fresh for each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;

import androidx.window.extensions.layout.FoldingFeature;
import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowLayoutTest {
    /** The device's part: it reports layouts to the consumers added. */
    static class Device implements WindowLayoutComponent {
        /**
         * One entry per live subscription, so its size counts subscriptions.
         */
        final List<Consumer<WindowLayoutInfo>> consumers = new ArrayList<>();

        public void addWindowLayoutInfoListener(Activity activity, Consumer<WindowLayoutInfo> consumer) {
            consumers.add(consumer);
        }

        public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> consumer) {
            consumers.remove(consumer);
        }
    }

    private final Device device = new Device();
    private final WindowLayoutRegistry registry = new WindowLayoutRegistry(device, new ConsumerBridge());
    private final List<WindowLayoutInfoWrapper> first = new ArrayList<>();
    private final List<WindowLayoutInfoWrapper> second = new ArrayList<>();
    /**
     * Each listener records every layout it receives, in order.
     */
    private final LayoutListener firstListener = first::add;
    private final LayoutListener secondListener = second::add;

    @Test
    public void listenersOfOneActivityShareOneSubscriptionUntilDisposed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        registry.attach(activity, null, firstListener);
        // The second listener for the same activity reuses the existing subscription.
        registry.attach(activity, null, secondListener);
        assertEquals(1, device.consumers.size());
        // A half-opened hinge and a flat fold are reported, but only the hinge comes through; the
        // fold's bounds have neither left nor top at 0, as the third test shows FoldInfo rejects.
        device.consumers.get(0).accept(new WindowLayoutInfo(List.of(
                new FoldingFeature(new Rect(0, 100, 200, 100), FoldingFeature.TYPE_HINGE, FoldingFeature.STATE_HALF_OPENED),
                new FoldingFeature(new Rect(10, 20, 30, 40), FoldingFeature.TYPE_FOLD, FoldingFeature.STATE_FLAT))));
        FoldInfo fold = new FoldInfo(new FoldingBounds(0, 100, 200, 100), WindowContextEntry.HINGE, WindowContextEntry.HALF_OPENED);
        assertEquals(List.of(new WindowLayoutInfoWrapper(List.of(fold))), first);
        assertEquals(first, second);

        // Disposing one listener keeps the subscription, disposing the last removes it, and
        // attaching again subscribes anew.
        registry.dispose(firstListener);
        assertEquals(1, device.consumers.size());
        registry.dispose(secondListener);
        assertTrue(device.consumers.isEmpty());
        registry.attach(activity, null, firstListener);
        assertEquals(1, device.consumers.size());
    }

    @Test
    public void otherContextsGetOneEmptyLayoutAtOnce() {
        // An Application context is not an activity: the listener gets one empty layout
        // immediately and no device subscription is made.
        registry.attach(RuntimeEnvironment.getApplication(), null, firstListener);
        assertEquals(List.of(new WindowLayoutInfoWrapper(List.of())), first);
        assertTrue(device.consumers.isEmpty());
        registry.dispose(firstListener);
        // Disposing its only listener removes the context's state entirely.
        assertTrue(registry.contextToState.isEmpty());
    }

    @Test
    public void foldBoundsMustBeNonEmptyAndStartAtAnEdge() {
        Marker fold = WindowContextEntry.FOLD;
        // Zero width and zero height give this message; (10, 20, 30, 40) starts at no edge and is
        // rejected, while (10, 0, 10, 40) has zero width but starts at top 0 with height 40 and is
        // accepted.
        assertEquals("Bounds must be non zero", assertThrows(IllegalArgumentException.class,
                () -> new FoldInfo(new FoldingBounds(0, 5, 0, 5), fold, fold)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new FoldInfo(new FoldingBounds(10, 20, 30, 40), fold, fold));
        new FoldInfo(new FoldingBounds(10, 0, 10, 40), fold, fold);
    }

    @Test
    public void layoutWrapperTextAndEquality() {
        // Text lists the features in order, and equality and hash code follow the wrapped list.
        WindowLayoutInfoWrapper info = new WindowLayoutInfoWrapper(List.of("a", "b"));
        assertEquals("WindowLayoutInfo{ DisplayFeatures[a, b] }", info.toString());
        assertEquals(new WindowLayoutInfoWrapper(List.of("a", "b")), info);
        assertEquals(List.of("a", "b").hashCode(), info.hashCode());
        assertNotEquals(new WindowLayoutInfoWrapper(List.of("a")), info);
    }
}
