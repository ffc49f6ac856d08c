/*
 * Presents a ByteBuffer as an InputStream so ImageIO can read encoded frames; each read consumes
 * bytes from the buffer's position and returns -1 once none remain.
 */
package dk.quanenor.bullseyelite.tracking;

import java.io.InputStream;
import java.nio.ByteBuffer;

final class ByteBufferInputStream extends InputStream {

    private ByteBuffer buffer;

    public ByteBufferInputStream(FrameDecoder decoder, ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public final synchronized int read(byte[] b, int off, int len) {
        if (!buffer.hasRemaining()) {
            return -1;
        } else {
            int count = Math.min(len, buffer.remaining());
            buffer.get(b, off, count);
            return count;
        }
    }

    @Override
    public final synchronized int read() {
        if (!buffer.hasRemaining()) {
            return -1;
        } else {
            // Masks to 0..255, so the byte 0xFF reads as 255 rather than the end-of-stream value
            // -1.
            return buffer.get() & 0xFF;
        }
    }
}
