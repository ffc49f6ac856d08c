/*
 * Receives encoded frames as a FrameListener and runs each through a FrameDecoder on a
 * three-thread pool, dropping frames once maxQueued are in flight. submitted numbers the frames
 * and decoders raise completed. Decoders also use these counters to deliver frames to the
 * listeners list in submission order.
 */
package dk.quanenor.bullseyelite.tracking;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameQueue implements FrameListener {

    private final ExecutorService executor;
    final int maxQueued;
    // Volatile, since the decoder threads read both and count completed; FrameDecoder counts it
    // under the queue's monitor, so no count is lost.
    volatile long submitted;
    volatile long completed;
    Dimension size;
    ArrayList listeners;

    public FrameQueue(int maxQueued, FrameListener listener) {
        this.maxQueued = maxQueued;
        listeners = new ArrayList<>();
        listeners.add(listener);
        size = new Dimension(0, 0);
        executor = Executors.newFixedThreadPool(3);
    }

    @Override
    public final void onFrame(ByteBuffer buffer) {
        long queueSize;
        // In flight is submitted minus completed: with maxQueued 3, 5 submitted and 2 completed,
        // the frame is dropped.
        if ((queueSize = submitted - completed) < maxQueued) {
            // At Long.MAX_VALUE the count goes to -1 and then 0, the index FrameDecoder handles
            // separately.
            if (submitted == Long.MAX_VALUE) {
                submitted = -1;
            }
            submitted++;
            executor.submit(new FrameDecoder(this, buffer, submitted));
        } else {
            System.out.println("Frame dropped, queue of " + queueSize + " too large");
        }
    }

    @Override
    public final void onSizeChanged(int width, int height) {
    }
}
