/*
 * Adds a listener to the layout component that passes each value of the expected class to a
 * function, and removes it again: invoke(component, consumer) is the registration's callback.
 */
package unnamed;

import android.app.Activity;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.function.Consumer;

public final class ConsumerBridge {
    public ListenerRegistration subscribe(WindowLayoutComponent component, Class valueClass, Activity activity, SingleArgFunction function) {
        Consumer<WindowLayoutInfo> consumer = value -> {
            if (valueClass.isInstance(value)) {
                function.invoke(value);
            }
        };
        component.addWindowLayoutInfoListener(activity, consumer);
        return new ListenerRegistration(this, component, consumer);
    }

    public void invoke(Object component, Object consumer) {
        ((WindowLayoutComponent) component).removeWindowLayoutInfoListener((Consumer<WindowLayoutInfo>) consumer);
    }
}
