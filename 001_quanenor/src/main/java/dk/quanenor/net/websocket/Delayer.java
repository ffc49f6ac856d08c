package dk.quanenor.net.websocket;

/**
 * Runs a callback after a fixed delay
 */
public class Delayer {

    /**
     * Runs a callback after a fixed delay of 5000 ms
     * @param callback the socket handler that executes as
     *  the callback
     * @param delay not used; the delay is always 5000 ms
     */
    public static void runAfterDelay(final SocketHandler callback, final int delay) {
        // Each call starts its own thread, and nothing cancels it once started.
        Thread runner = new Thread(new DelayTask(5000, callback));
        runner.start();
    }

    /**
     * Private constructor voiding instantiations of this class
     */
    private Delayer() {
        // Intentionally left blank
    }
}
