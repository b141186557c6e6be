/*
 * A named method channel over a Messenger. setMethodCallHandler decodes each incoming call, runs
 * the handler and encodes its answer: success and error as envelopes, notImplemented as a null
 * reply, and a RuntimeException from the handler as an error envelope with its stack trace.
 * invokeMethod sends a call and hands the decoded reply to its result.
 */
package unnamed;

import android.util.Log;

public final class MethodChannelSender {
    public final Messenger messenger;
    public final String name;
    public final MethodCallCodec codec;

    public MethodChannelSender(Messenger messenger, String name, MethodCallCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            try {
                handler.onMethodCall(codec.decodeMethodCall(message), new MethodResult(null) {
                    @Override
                    public void success(Object value) {
                        reply.reply(codec.encodeSuccessEnvelope(value));
                    }

                    @Override
                    public void error(String code, String errorMessage, Object details) {
                        reply.reply(codec.encodeErrorDetails(code, errorMessage, details));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                reply.reply(codec.encodeErrorEnvelope(e.getMessage(), Log.getStackTraceString(e)));
            }
        });
    }

    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        messenger.send(name, codec.encodeMethodCall(new CallRequest(method, arguments)), callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            try {
                callback.success(codec.decodeEnvelope(reply));
            } catch (RemoteCallException e) {
                callback.error(e.code, e.getMessage(), e.details);
            }
        });
    }
}
