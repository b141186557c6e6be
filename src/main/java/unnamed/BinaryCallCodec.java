/*
 * Encodes and decodes method calls and reply envelopes, with ValueCodec handling each value. A
 * call is the method name followed by the arguments. A reply starts with a flag byte: 0 is
 * followed by the result, and 1 by code, message, details and an optional stack trace. Encoders
 * fill a ByteBufferStream and copy exactly size() bytes into a direct buffer. Decoders set native
 * byte order and treat leftover bytes as corruption.
 */
package unnamed;

import android.util.Log;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryCallCodec implements MethodCallCodec {
    public static final BinaryCallCodec INSTANCE = new BinaryCallCodec();

    @Override // unnamed.MethodCallCodec
    public ByteBuffer encodeMethodCall(CallRequest methodCall) {
        ByteBufferStream stream = new ByteBufferStream();
        ValueCodec.writeValue(stream, (String) methodCall.method);
        ValueCodec.writeValue(stream, methodCall.arguments);
        ByteBuffer result = ByteBuffer.allocateDirect(stream.size());
        result.put(stream.buffer(), 0, stream.size());
        return result;
    }

    @Override // unnamed.MethodCallCodec
    public Object decodeEnvelope(ByteBuffer buffer) {
        buffer.order(ByteOrder.nativeOrder());
        byte flag = buffer.get();
        // Any flag other than 0 or 1 is corruption; flag 1 goes straight to reading the error
        // triple.
        if (flag != 0) {
            if (flag != 1) {
                Preconditions.throwIllegalArgument("Envelope corrupted");
                return null;
            }
        } else {
            Serializable result = ValueCodec.readValue(buffer);
            if (!buffer.hasRemaining()) {
                return result;
            }
        }
        // A success envelope with trailing data is read again as an error envelope.
        Serializable code = ValueCodec.readValue(buffer);
        Serializable message = ValueCodec.readValue(buffer);
        Serializable details = ValueCodec.readValue(buffer);
        // encodeErrorEnvelope adds the stack trace as a fourth value, which is read and dropped.
        if (flag == 1 && buffer.hasRemaining()) {
            ValueCodec.readValue(buffer);
        }
        // An error needs a String code, a null or String message and no bytes left, and is thrown
        // as RemoteCallException; any other shape is corruption.
        if ((code instanceof String) && (message == null || (message instanceof String)) && !buffer.hasRemaining()) {
            throw new RemoteCallException((String) code, (String) message, details);
        }
        Preconditions.throwIllegalArgument("Envelope corrupted");
        return null;
    }

    @Override // unnamed.MethodCallCodec
    public CallRequest decodeMethodCall(ByteBuffer buffer) {
        buffer.order(ByteOrder.nativeOrder());
        Serializable method = ValueCodec.readValue(buffer);
        Serializable arguments = ValueCodec.readValue(buffer);
        // The method must be a String and the buffer fully consumed; otherwise the call is
        // rejected as corrupted.
        if ((method instanceof String) && !buffer.hasRemaining()) {
            return new CallRequest((String) method, arguments);
        }
        Preconditions.throwIllegalArgument("Method call corrupted");
        return null;
    }

    @Override // unnamed.MethodCallCodec
    public ByteBuffer encodeErrorDetails(String code, String message, Object details) {
        try {
            ByteBufferStream stream = new ByteBufferStream();
            stream.write(1);
            ValueCodec.writeValue(stream, code);
            ValueCodec.writeValue(stream, message);
            // A Throwable is sent as its stack-trace text rather than as the object.
            if (details instanceof Throwable) {
                ValueCodec.writeValue(stream, Log.getStackTraceString((Throwable) details));
            } else {
                ValueCodec.writeValue(stream, details);
            }
            ByteBuffer result = ByteBuffer.allocateDirect(stream.size());
            result.put(stream.buffer(), 0, stream.size());
            return result;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override // unnamed.MethodCallCodec
    public ByteBuffer encodeErrorEnvelope(String errorMessage, String errorStacktrace) {
        try {
            ByteBufferStream stream = new ByteBufferStream();
            stream.write(1);
            // The layout is flag 1, the literal code error, the message, null details, then the
            // stack trace as a fourth value.
            ValueCodec.writeValue(stream, "error");
            ValueCodec.writeValue(stream, errorMessage);
            ValueCodec.writeValue(stream, null);
            ValueCodec.writeValue(stream, errorStacktrace);
            ByteBuffer result = ByteBuffer.allocateDirect(stream.size());
            result.put(stream.buffer(), 0, stream.size());
            return result;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override // unnamed.MethodCallCodec
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        try {
            ByteBufferStream stream = new ByteBufferStream();
            stream.write(0);
            ValueCodec.writeValue(stream, result);
            ByteBuffer encoded = ByteBuffer.allocateDirect(stream.size());
            encoded.put(stream.buffer(), 0, stream.size());
            return encoded;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable propagates unchanged and the method never
        // returns normally.
        throw (T) thrown;
    }
}
