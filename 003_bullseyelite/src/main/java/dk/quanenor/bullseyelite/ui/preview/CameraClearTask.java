/*
 * Runnable passed to the dispatcher that empties the camera preview label's text once frames
 * arrive.
 */
package dk.quanenor.bullseyelite.ui.preview;

final class CameraClearTask implements Runnable {
    private CameraPreview preview;

    CameraClearTask(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void run() {
        preview.label.setText("");
    }
}
