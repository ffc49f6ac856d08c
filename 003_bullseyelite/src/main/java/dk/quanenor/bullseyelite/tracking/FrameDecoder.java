/*
 * Decodes one encoded image frame on a pool thread and hands the RGB pixels to the FrameQueue's
 * listeners in submission order. run decodes through ImageIO and copies byte rasters into a
 * BufferManager buffer. It then polls the queue's completed counter until this frame's turn comes,
 * and only then notifies listeners. Every exit counts the frame as completed under the queue's
 * monitor and releases the encoded buffer, which lets the next frame proceed.
 */
package dk.quanenor.bullseyelite.tracking;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import dk.quanenor.buffermanager.BufferManager;

final class FrameDecoder implements Runnable {

    private final ByteBuffer encoded;
    /**
     * Sequence number assigned by FrameQueue; the first frame gets 1, and 0 appears only after the
     * counter wraps.
     */
    private final long frameIndex;
    private FrameQueue queue;
    /**
     * How long, in milliseconds, to wait for the preceding frame before giving up; the constructor
     * fixes it at 3000.
     */
    private long lockTimeoutMillis;

    public FrameDecoder(FrameQueue queue, ByteBuffer encoded, long frameIndex) {
        this.queue = queue;
        this.lockTimeoutMillis = 3000;
        this.encoded = encoded;
        this.frameIndex = frameIndex;
    }

    @Override
    public final void run() {
        try {
            // Decoding happens before the wait, so up to three frames can decode in parallel while
            // delivery stays ordered.
            BufferedImage bufferedImage = ImageIO.read(new ByteBufferInputStream(this, encoded));
            Raster data = bufferedImage.getData();
            // Only rasters with byte samples are copied; others end in
            // UnsupportedOperationException after the finally block has counted the frame.
            if (data.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE) {
                // we initialize an RGB byte[] massive enough to hold byte r, byte g and byte b per pixel
                byte[] rgbaBuffer = new byte[bufferedImage.getWidth() * bufferedImage.getHeight() * 3];
                // data is inserted from (0,0) in the upper left corner
                data.getDataElements(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), rgbaBuffer);
                // copy into a direct buffer
                ByteBuffer rgbBuffer = BufferManager.allocate(rgbaBuffer.length);
                // flip sets limit to the bytes written and position to 0, so listeners read from
                // the first pixel; a 640x480 frame fills 921,600 bytes.
                rgbBuffer.put(rgbaBuffer);
                rgbBuffer.flip();
                // wait until the previous frame has been delivered
                long timeStamp = System.currentTimeMillis();
                while (true) {
                    // Waits until completed reaches frameIndex - 1, so frame 5 is delivered only
                    // after frame 4's finally block has run. A later frame that failed may have
                    // counted first, so completed can already be past frameIndex - 1.
                    if (queue.completed >= frameIndex - 1 && (frameIndex != 0 || queue.completed == Long.MAX_VALUE)) {
                        // our turn: notify the listeners
                        // check if size has changed
                        if (bufferedImage.getWidth() != queue.size.getWidth() || bufferedImage.getHeight() != queue.size.getHeight()) {
                            // Listeners hear the new size before they receive the first frame of
                            // that size.
                            queue.size = new Dimension(bufferedImage.getWidth(), bufferedImage.getHeight());
                            Iterator sub = queue.listeners.iterator();
                            while (sub.hasNext()) {
                                FrameListener next = (FrameListener) sub.next();
                                next.onSizeChanged((int) queue.size.getWidth(), (int) queue.size.getHeight());
                            }
                        }
                        Iterator sub = queue.listeners.iterator();
                        while (sub.hasNext()) {
                            FrameListener next = (FrameListener) sub.next();
                            next.onFrame(rgbBuffer);
                        }
                        break;
                    } else {
                        try {
                            // Polls every millisecond; an interrupt is logged and waiting
                            // continues.
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(FrameQueue.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    long elapsed = System.currentTimeMillis() - timeStamp;
                    // Reached only while waiting. No listener got the pixel buffer, so it is
                    // released here, and the exception still passes through finally so completed
                    // advances for later frames.
                    if (elapsed > lockTimeoutMillis) {
                        BufferManager.release(rgbBuffer);
                        throw new IllegalStateException("Frame was locked for too long: " + frameIndex + " in " + (System.currentTimeMillis() - timeStamp) + " millis. May need to restart decoder to fix this issue");
                    }
                }
            } else {
                throw new UnsupportedOperationException("Unsupported image format");
            }
        } catch (IOException ex) {
            Logger.getLogger(FrameQueue.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            BufferManager.release(encoded);
            synchronized (queue) {
                // Counted on every path, including failures, so a frame waiting on this one is not
                // held until its timeout.
                queue.completed++;
            }
            // A negative value means more completions than submissions were counted.
            if (queue.submitted - queue.completed < 0) {
                throw new IllegalStateException("queueSize grew less than 0... (" + (queue.submitted - queue.completed) + " of " + queue.maxQueued + ")");
            }
        }
    }
}
