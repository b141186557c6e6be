/*
 * Carries binary messages between the platform and the Dart side, by channel name. A message is
 * the bytes before its buffer's position; a handler answers through its Reply.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface Messenger {
    void send(String channel, ByteBuffer message, Reply callback);

    void setMessageHandler(String channel, Handler handler);

    interface Reply {
        void reply(ByteBuffer reply);
    }

    interface Handler {
        void onMessage(ByteBuffer message, Reply reply);
    }
}
