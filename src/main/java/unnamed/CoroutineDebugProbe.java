/*
 * Sets DEBUG_LEVEL to 0 in its static initializer. The initializer also builds a stack frame
 * element named after BoundaryFrame and resolves two canonical class names through kotlin.Result,
 * falling back to fixed names when a lookup throws.
 */
package unnamed;

import kotlin.Result;

public abstract class CoroutineDebugProbe {
    public static final int DEBUG_LEVEL;

    static {
        DEBUG_LEVEL = 0;
        Throwable throwable = new Exception();
        String stubName = BoundaryFrame.class.getSimpleName();
        // The first element of a fresh exception's trace supplies the file name and line of this
        // initializer for the frame.
        StackTraceElement element = throwable.getStackTrace()[0];
        new StackTraceElement("_COROUTINE.".concat(stubName), "_", element.getFileName(), element.getLineNumber());

        // Class names are resolved at runtime, falling back to the fixed names on failure.
        Object res;
        try {
            res = Result.constructor_impl(BaseContinuationHolder.class.getCanonicalName());
        } catch (Throwable e) {
            res = Result.constructor_impl(new Result.Failure(e));
        }
        // exceptionOrNull_impl is non-null only when the lookup threw. A null canonical name does
        // not trigger the fallback and stays null.
        String baseContinuationName = (String) (Result.exceptionOrNull_impl(res) != null
                ? "kotlin.coroutines.jvm.internal.BaseContinuationImpl" : res);

        Object res2;
        try {
            res2 = Result.constructor_impl(CoroutineDebugProbe.class.getCanonicalName());
        } catch (Throwable e) {
            res2 = Result.constructor_impl(new Result.Failure(e));
        }
        String recoveryName = (String) (Result.exceptionOrNull_impl(res2) != null
                ? "kotlinx.coroutines.internal.StackTraceRecoveryKt" : res2);
    }
}
