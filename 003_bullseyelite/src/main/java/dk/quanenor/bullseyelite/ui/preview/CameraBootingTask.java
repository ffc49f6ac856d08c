/*
 * Runnable passed to the dispatcher that sets the camera preview label to a booting notice naming
 * the session.
 */
package dk.quanenor.bullseyelite.ui.preview;

final class CameraBootingTask implements Runnable {
    private CameraPreview preview;

    CameraBootingTask(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void run() {
        preview.label.setText("<html><center>The cam preview of " + this.preview.session.toString() + " is booting<br />No image yet</center>");
    }
}
