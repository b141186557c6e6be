/*
 * A subscription: callback.invoke(target, argument) removes the listener it added.
 */
package unnamed;

public final class ListenerRegistration {
    public final ConsumerBridge callback;
    public final Object target;
    public final Object argument;

    public ListenerRegistration(ConsumerBridge callback, Object target, Object argument) {
        this.callback = callback;
        this.target = target;
        this.argument = argument;
    }
}
