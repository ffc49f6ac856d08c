/*
 * Runnable passed to the dispatcher that empties the session preview label's text when frames
 * start.
 */
package dk.quanenor.bullseyelite.ui.preview;

final class SessionClearTask implements Runnable {
    private SessionPreview preview;

    SessionClearTask(SessionPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void run() {
        preview.label.setText("");
    }
}
