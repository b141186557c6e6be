/*
 * Tracks one WindowContextEntry per context under a single lock. attach adds a listener to an
 * existing entry. Otherwise it creates an entry and either subscribes an Activity through the
 * adapter or, for any other context, delivers one empty WindowLayoutInfo at once. dispose removes
 * the listener, and when an entry has no listeners left it drops the entry and runs its stored
 * registration. The three maps must change together under the lock.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/** One entry per context; all listeners of a context share a single subscription. */
public final class WindowLayoutRegistry implements PluginHandler {
    public final WindowLayoutComponent component;
    public final ConsumerBridge adapter;

    public final ReentrantLock lock = new ReentrantLock();
    /**
     * contextToState holds one entry per context. listenerToContext lets dispose find an entry
     * from the listener alone. stateToRegistration holds only Activity subscriptions.
     */
    public final LinkedHashMap contextToState = new LinkedHashMap();
    public final LinkedHashMap listenerToContext = new LinkedHashMap();
    public final LinkedHashMap stateToRegistration = new LinkedHashMap();

    public WindowLayoutRegistry(WindowLayoutComponent component, ConsumerBridge adapter) {
        this.component = component;
        this.adapter = adapter;
    }

    @Override
    public void attach(Context context, WindowContextHolder holder, LayoutListener callback) {
        lock.lock();
        try {
            WindowContextEntry state = (WindowContextEntry) contextToState.get(context);
            if (state != null) {
                // A repeat context gets no second subscription; the new listener just joins the
                // existing entry.
                state.addListener(callback);
                listenerToContext.put(callback, context);
                return;
            }

            WindowContextEntry newState = new WindowContextEntry(context);
            contextToState.put(context, newState);
            listenerToContext.put(callback, context);
            newState.addListener(callback);

            // Non-activity contexts get no subscription and no registration entry. When their last
            // listener leaves, dispose finds a null registration and skips the callback.
            if (!(context instanceof Activity)) {
                newState.accept(new WindowLayoutInfo(EmptyLists.INSTANCE));
                return;
            }

            // The consumer routes each WindowLayoutInfo from the component into the entry's accept
            // method.
            ListenerRegistration registration = adapter.subscribe(
                component,
                ClassReferences.kotlinClass(WindowLayoutInfo.class),
                (Activity) context,
                new WindowLayoutConsumer(1, newState,
                    WindowContextEntry.class,
                    "accept",
                    "accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0)
            );
            stateToRegistration.put(newState, registration);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void dispose(LayoutListener callback) {
        lock.lock();
        try {
            Context context = (Context) listenerToContext.get(callback);
            if (context == null) {
                return;
            }

            WindowContextEntry state = (WindowContextEntry) contextToState.get(context);
            if (state == null) {
                return;
            }

            Set listeners = state.listeners;
            ReentrantLock stateLock = state.lock;

            // The entry's own lock guards its listener set and is taken inside the registry lock,
            // so the lock order is always registry first, then entry.
            stateLock.lock();
            try {
                listeners.remove(callback);
            } finally {
                stateLock.unlock();
            }

            listenerToContext.remove(callback);

            // Only when the last listener of a context is gone is the entry dropped, so the next
            // attach for that context subscribes again.
            if (listeners.isEmpty()) {
                contextToState.remove(context);
                ListenerRegistration registration = (ListenerRegistration) stateToRegistration.remove(state);
                if (registration != null) {
                    // Runs the registration's stored callback with its target and argument, still
                    // under the registry lock.
                    registration.callback.invoke(registration.target, registration.argument);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
