/*
 * The answer to one method call. This base class answers its delegate, another MethodResult, on
 * the main thread, so code on a worker thread can reply: success posts a ResultTask in mode 0 and
 * error a LaunchTask in mode 0. A channel's own reply is a subclass that encodes the envelope.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class MethodResult {
    public final Object delegate;

    public MethodResult(Object delegate) {
        this.delegate = delegate;
    }

    public void success(Object value) {
        new Handler(Looper.getMainLooper()).post(new ResultTask(0, this, value));
    }

    public void error(String code, String message, Object details) {
        new Handler(Looper.getMainLooper()).post(new LaunchTask(this, code, message, details, 0));
    }

    public void notImplemented() {
        new Handler(Looper.getMainLooper()).post(() -> ((MethodResult) delegate).notImplemented());
    }
}
