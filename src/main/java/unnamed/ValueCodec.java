/*
 * Writes and reads one value as a type byte and its body in native byte order: null, Boolean,
 * Integer, Long, Double (aligned to 8 bytes), String (UTF-8), byte[], List and Map. Sizes take one
 * byte below 254, else a marker byte and 2 or 4 bytes. Lists read back as ArrayList and maps as
 * HashMap; any other type is refused with IllegalArgumentException.
 */
package unnamed;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes one value and reads it back from a buffer; list and map contents recurse through the same
 * two methods.
 */
public final class ValueCodec {
    /**
     * Recurses for each list element and for each map key and then its value, so nested lists and
     * maps are written depth first, in the order their iterators give.
     */
    public static void writeValue(ByteBufferStream stream, Object value) {
        if (value == null) {
            stream.write(0);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer) {
            stream.write(3);
            // writeBytes copies only position() bytes, which is exactly 4 after putInt.
            writeBytes(stream, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt((Integer) value));
        } else if (value instanceof Long) {
            stream.write(4);
            writeBytes(stream, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong((Long) value));
        } else if (value instanceof Double) {
            stream.write(6);
            // Padding is counted from the start of the stream, and readValue skips by the buffer's
            // absolute position, so the two agree only when buffer position 0 is stream byte 0: a
            // Double written first has its type byte at 0, seven zeros at 1 to 7 and its body at
            // 8.
            while (stream.size() % 8 != 0) {
                stream.write(0);
            }
            writeBytes(stream, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble((Double) value));
        } else if (value instanceof String) {
            stream.write(7);
            // The size written is the UTF-8 byte count, not the char count, so readBytes takes
            // exactly that many bytes.
            byte[] bytes = ((String) value).getBytes(Charsets.UTF_8);
            writeSize(stream, bytes.length);
            stream.write(bytes, 0, bytes.length);
        } else if (value instanceof byte[]) {
            stream.write(8);
            writeSize(stream, ((byte[]) value).length);
            stream.write((byte[]) value, 0, ((byte[]) value).length);
        } else if (value instanceof List) {
            stream.write(12);
            writeSize(stream, ((List) value).size());
            for (Object item : (List) value) {
                writeValue(stream, item);
            }
        } else if (value instanceof Map) {
            stream.write(13);
            writeSize(stream, ((Map) value).size());
            for (Map.Entry entry : (Iterable<Map.Entry>) ((Map) value).entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    /**
     * Reads exactly one value at the buffer's current position and leaves the position just past
     * it, which lets the list and map cases call it repeatedly.
     */
    public static Serializable readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        byte type = buffer.get();
        switch (type) {
            case 0:
                return null;
            case 1:
                return Boolean.TRUE;
            case 2:
                return Boolean.FALSE;
            case 3:
                // getInt uses whatever order the caller set on the buffer, so it must be native
                // order to match writeValue.
                return buffer.getInt();
            case 4:
                return buffer.getLong();
            case 6:
                while (buffer.position() % 8 != 0) {
                    buffer.get();
                }
                return buffer.getDouble();
            case 7:
                return new String(readBytes(buffer), Charsets.UTF_8);
            case 8:
                return readBytes(buffer);
            case 12: {
                int size = readSize(buffer);
                ArrayList list = new ArrayList(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case 13: {
                int size = readSize(buffer);
                HashMap map = new HashMap(MapFactory.mapCapacity(size));
                for (int i = 0; i < size; i++) {
                    // Java evaluates arguments left to right, so the key is read before its value,
                    // matching the write order; a repeated key keeps the later value.
                    map.put(readValue(buffer), readValue(buffer));
                }
                return map;
            }
            // Type codes 5, 9, 10 and 11 are never emitted by writeValue and also land here.
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static void writeBytes(ByteBufferStream stream, ByteBuffer bytes) {
        // array() is the heap array behind ByteBuffer.allocate, and position() is how far the put
        // advanced.
        stream.write(bytes.array(), 0, bytes.position());
    }

    private static void writeSize(ByteBufferStream stream, int size) {
        // For 300: it is not below 254 and not above 0xffff, so marker 254 is followed by 300 as a
        // 2-byte char, three bytes in all; 253 takes one byte, and 70000 takes marker 255 plus 4
        // bytes.
        if (size < 254) {
            stream.write(size);
        } else if (size <= 0xffff) {
            stream.write(254);
            writeBytes(stream, ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putChar((char) size));
        } else {
            stream.write(255);
            writeBytes(stream, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(size));
        }
    }

    private static int readSize(ByteBuffer buffer) {
        // The mask turns the signed byte into 0 to 255; without it the markers 254 and 255 would
        // read as -2 and -1 and be returned as sizes.
        int size = buffer.get() & 0xff;
        return size < 254 ? size : size == 254 ? buffer.getChar() : buffer.getInt();
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[readSize(buffer)];
        buffer.get(bytes);
        return bytes;
    }
}
