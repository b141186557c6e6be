/*
 * A byte output stream whose backing array can be read without a copy.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ByteBufferStream extends ByteArrayOutputStream {
    public byte[] buffer() {
        return buf;
    }
}
