/*
 * Reports system UI visibility over the platform channel as a single Boolean, with no result
 * handler.
 */
package unnamed;

import android.view.View;

import java.util.Arrays;

public final class SystemUiTask implements Runnable {
    public final SystemChromeHolder holder;
    public final int flags;

    public SystemUiTask(SystemChromeHolder holder, int flags) {
        this.holder = holder;
        this.flags = flags;
    }

    @Override
    public void run() {
        // Visible means the fullscreen bit is clear. For example, flags = 0 sends true and flags =
        // SYSTEM_UI_FLAG_FULLSCREEN sends false.
        final boolean visible = (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        MethodChannelSender channel = holder.owner.wrapper.channel;

        if (visible) {
            channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
        } else {
            channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
        }
    }
}
