/*
 * Reapplies a device's settings after the user edits them: capture stops, the capture pin dialog
 * is shown, the native resolution is read back into the camera's format, the frame consumer is
 * rebound, capture restarts, and the filter dialog is shown.
 */
package dk.quanenor.bullseyelite.domain.dshow;

import dk.quanenor.bullseyelite.domain.VideoMode;

final class CameraRestarter implements Runnable {
    private GrabberCamera camera;

    CameraRestarter(GrabberCamera camera) {
        this.camera = camera;
    }

    @Override
    public final void run() {
        camera.grabber.stopCapture();
        camera.grabber.showCapturePinProperties();
        VideoMode oldFormat = camera.format;
        camera.format = camera.grabber.getResolution().toFrameFormat();
        // The formats are compared by value, so the inherited setup is flagged only when the mode
        // really changed.
        if (!camera.format.equals(oldFormat)) {
            camera.markNeedsSetup();
        }
        camera.setupFrameConsumer();
        camera.grabber.startCapture();
        camera.grabber.showFilterProperties();
    }
}
