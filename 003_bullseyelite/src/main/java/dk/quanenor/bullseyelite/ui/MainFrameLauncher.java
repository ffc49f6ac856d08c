/*
 * Runnable that creates the main window and makes it visible.
 */
package dk.quanenor.bullseyelite.ui;

final class MainFrameLauncher implements Runnable {
    @Override public void run() {
        new MainUIFrame().setVisible( true );
    }
}
