package dk.quanenor.bullseyelite.domain.dshow;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

import dk.quanenor.buffermanager.BufferManager;

import java.nio.ByteBuffer;

public class CaviGrabber$FrameCallback implements Callback {
    private CaviGrabber grabber;

    public CaviGrabber$FrameCallback(CaviGrabber grabber) {
        this.grabber = grabber;
    }

    public void frameArrived(Pointer pointer, int length) {
        // This view points into native memory, so the consumer only ever gets the managed copy.
        ByteBuffer frame = pointer.getByteBuffer(0L, (long) length);
        // A consumer must be set before capture starts, or delivery fails here.
        synchronized (grabber) {
            ByteBuffer managed = BufferManager.copy(frame);
            grabber.frameConsumer.onFrame(managed);
        }
    }
}
