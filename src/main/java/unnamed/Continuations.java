/*
 * The continuation to resume through its context's interceptor; with no interceptor in the
 * contexts here, the continuation itself.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public abstract class Continuations {
    public static Continuation intercepted(Continuation continuation) {
        return continuation;
    }
}
