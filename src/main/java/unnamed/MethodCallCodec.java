/*
 * Turns method calls and their reply envelopes into bytes and back.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface MethodCallCodec {
    ByteBuffer encodeMethodCall(CallRequest methodCall);

    CallRequest decodeMethodCall(ByteBuffer buffer);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorMessage, String errorStacktrace);

    ByteBuffer encodeErrorDetails(String code, String message, Object details);

    Object decodeEnvelope(ByteBuffer buffer);
}
