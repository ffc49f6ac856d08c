package dk.quanenor.net.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Waits for the specified delay in ms, then notifies the
 * callback instance. Interruptions while waiting are logged
 */
final class DelayTask implements Runnable {

    private int delay;
    private final SocketHandler callback;

    /**
     * Constructs task
     * @param delay delay in ms
     * @param callback the callback object that is to be
     * notified after the delay
     */
    DelayTask(final int delay, final SocketHandler callback) {
        this.delay = delay;
        this.callback = callback;
    }

    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        // Polls in 10 ms steps against the wall clock. The wait lasts at least delay ms and may
        // overrun by about one step.
        while (System.currentTimeMillis() - start < delay) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // The catch clears the interrupt and the loop keeps waiting, so the callback still
                // runs after the full delay.
                Logger.getLogger(Delayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        callback.logInterruptedHeader();
    }
}
