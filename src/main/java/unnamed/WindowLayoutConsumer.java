/*
 * Function object that takes one WindowLayoutInfo, passes it to the receiver cast as a
 * LayoutInfoConsumer, and returns Unit. This lets a layout consumer serve where a single-argument
 * function is required.
 */
package unnamed;

import androidx.window.extensions.layout.WindowLayoutInfo;

import kotlin.Unit;

public final class WindowLayoutConsumer extends BoundFunctionRef implements SingleArgFunction {
    public WindowLayoutConsumer(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object arg) {
        WindowLayoutInfo info = (WindowLayoutInfo) arg;
        ((LayoutInfoConsumer) this.receiver).accept(info);
        return Unit.INSTANCE;
    }
}
