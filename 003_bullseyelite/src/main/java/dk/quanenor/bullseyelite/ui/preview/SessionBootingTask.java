/*
 * Runnable passed to the dispatcher that sets the session preview label to a booting notice naming
 * the camera session.
 */
package dk.quanenor.bullseyelite.ui.preview;

final class SessionBootingTask implements Runnable {
    private SessionPreview preview;

    SessionBootingTask(SessionPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void run() {
        preview.label.setText("<html><center>The cam preview of " + preview.session.toString() + " is booting<br />No image yet</center>");
    }
}
