/*
 * Runnable passed to the dispatcher after each update: it shows the latest debug image as the
 * label icon when hasImage is set, or a no-image notice naming the session otherwise.
 */
package dk.quanenor.bullseyelite.ui.preview;

import javax.swing.ImageIcon;

final class CameraFrameTask implements Runnable {
    private CameraPreview preview;

    CameraFrameTask(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void run() {
        if (this.preview.hasImage)
            this.preview.label.setIcon(new ImageIcon(this.preview.image));
        else
            this.preview.label.setText("<html><center>Preview of " + this.preview.session.toString() + "<br />No image</center></html>");
    }
}
