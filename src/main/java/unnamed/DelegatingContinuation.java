/*
 * Carries a coroutine body's final state back to a waiting BaseContinuation. A CompletedWithError
 * state becomes a Result failure holding its cause, and any other state becomes a success value.
 * afterCompletion resumes through Continuations.intercepted and Util.resumeCancellable.
 * afterResume calls resumeWith on the wrapped continuation directly, on the current thread.
 * getCallerFrame exposes the wrapped continuation only when it is itself a CallerFrame, and
 * returns null otherwise.
 */
package unnamed;

import kotlin.Result;
import kotlin.coroutines.Continuation;

public class DelegatingContinuation extends BaseCoroutine implements CallerFrame {
    public final BaseContinuation continuation;

    @Override
    public final CallerFrame getCallerFrame() {
        BaseContinuation frame = this.continuation;
        return frame instanceof CallerFrame ? (CallerFrame) frame : null;
    }

    @Override
    public final void afterCompletion(Object obj) {
        Continuation intercepted = Continuations.intercepted(this.continuation);
        Object outcome;
        if (obj instanceof CompletedWithError) {
            Throwable cause = ((CompletedWithError) obj).cause;
            outcome = Result.constructor_impl(new Result.Failure(cause));
        } else {
            outcome = Result.constructor_impl(obj);
        }
        Util.resumeCancellable(outcome, intercepted);
    }

    @Override
    public final void afterResume(Object obj) {
        Object outcome;
        if (obj instanceof CompletedWithError) {
            Throwable cause = ((CompletedWithError) obj).cause;
            outcome = Result.constructor_impl(new Result.Failure(cause));
        } else {
            outcome = Result.constructor_impl(obj);
        }
        this.continuation.resumeWith(outcome);
    }

    public DelegatingContinuation(ScopeContext context, BaseContinuation continuation) {
        super(context, true);
        this.continuation = continuation;
    }
}
