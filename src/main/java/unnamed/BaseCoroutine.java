/*
 * A coroutine in a context. resumeWith, the body's own result, hands the final state to
 * afterResume; complete, a completion from elsewhere such as a cancellation, hands it to
 * afterCompletion. A failed result becomes a CompletedWithError state.
 */
package unnamed;

import kotlin.Result;
import kotlin.coroutines.Continuation;

public abstract class BaseCoroutine implements Continuation {
    public final ScopeContext context;
    public final boolean active;

    public BaseCoroutine(ScopeContext context, boolean active) {
        this.context = context;
        this.active = active;
    }

    @Override
    public final void resumeWith(Object result) {
        afterResume(finalState(result));
    }

    public final void complete(Object result) {
        afterCompletion(finalState(result));
    }

    public abstract void afterCompletion(Object state);

    public abstract void afterResume(Object state);

    private static Object finalState(Object result) {
        Throwable failure = Result.exceptionOrNull_impl(result);
        return failure == null ? result : new CompletedWithError(failure);
    }
}
