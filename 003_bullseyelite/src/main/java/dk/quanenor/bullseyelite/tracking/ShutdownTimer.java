/*
 * Watchdog that sleeps and prints a countdown for eleven one-second steps, from 10 down to 0, then
 * forces the JVM to exit with status -1.
 */
package dk.quanenor.bullseyelite.tracking;

import java.util.logging.Level;
import java.util.logging.Logger;

final class ShutdownTimer implements Runnable {

    ShutdownTimer(TrackingCore core) {
    }

    @Override
    public final void run() {
        for (int i = 10; i >= 0; i--) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // An interrupt only cuts that second short; the countdown goes on.
                Logger.getLogger(TrackingCore.class.getName()).log(Level.SEVERE, null, ex);
            }
            System.out.println(i + " seconds left for shutdown...");
        }
        System.out.println("Shutdown timer ran out, exitting forcibly");
        System.exit(-1);
    }
}
