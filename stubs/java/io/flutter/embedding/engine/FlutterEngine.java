/*
 * Stand-in for the Flutter engine, which with its Dart screen can't run here: it carries platform
 * messages between the app's handlers and the Dart side's, which a caller playing the Dart screen
 * registers. send hands a platform message to the Dart handler of its channel (a null reply when
 * there is none); sendFromDart delivers a Dart message to the platform handler on the main thread.
 * Each message is copied as the bytes before its buffer's position.
 */
package io.flutter.embedding.engine;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Messenger;

public final class FlutterEngine implements Messenger {
    private final Map<String, Messenger.Handler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, Messenger.Handler> dartHandlers = new ConcurrentHashMap<>();

    @Override
    public void send(String channel, ByteBuffer message, Reply callback) {
        Reply reply = callback == null ? answer -> { } : answer -> callback.reply(copy(answer));
        Messenger.Handler handler = dartHandlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(copy(message), reply);
        }
    }

    @Override
    public void setMessageHandler(String channel, Messenger.Handler handler) {
        register(platformHandlers, channel, handler);
    }

    public void setDartHandler(String channel, Messenger.Handler handler) {
        register(dartHandlers, channel, handler);
    }

    public void sendFromDart(String channel, ByteBuffer message, Reply callback) {
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            Messenger.Handler handler = platformHandlers.get(channel);
            if (handler == null) {
                callback.reply(null);
            } else {
                handler.onMessage(copy(message), answer -> callback.reply(copy(answer)));
            }
        });
    }

    private static void register(Map<String, Messenger.Handler> handlers, String channel, Messenger.Handler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static ByteBuffer copy(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(message.position());
        copy.put(message.duplicate().flip());
        return copy.flip();
    }
}
