/*
 * A view's system UI visibility listener: each change is reported to Dart on the next frame by a
 * SystemUiTask. Its Owner registers it on the view and keeps the platform channel in its wrapper.
 */
package unnamed;

import android.view.View;

public final class SystemChromeHolder implements View.OnSystemUiVisibilityChangeListener {
    public final Owner owner;

    public SystemChromeHolder(Owner owner) {
        this.owner = owner;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        FrameCallbacks.postFrame(new SystemUiTask(this, visibility));
    }

    /** Listens to the view's system UI visibility and reports it on the flutter/platform channel. */
    public static final class Owner {
        public final Wrapper wrapper;

        public Owner(View view, Messenger messenger) {
            wrapper = new Wrapper(new MethodChannelSender(messenger, "flutter/platform", BinaryCallCodec.INSTANCE));
            view.setOnSystemUiVisibilityChangeListener(new SystemChromeHolder(this));
        }
    }

    /** Holds the platform channel. */
    public static final class Wrapper {
        public final MethodChannelSender channel;

        public Wrapper(MethodChannelSender channel) {
            this.channel = channel;
        }
    }
}
