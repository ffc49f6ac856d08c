/*
 * Runnable passed to the dispatcher after each update: it sets the latest texture image as the
 * label icon and repaints when hasImage is set, or shows a no-image notice otherwise.
 */
package dk.quanenor.bullseyelite.ui.preview;

import javax.swing.ImageIcon;

final class SessionFrameTask implements Runnable {
    private SessionPreview preview;

    SessionFrameTask(SessionPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void run() {
        if (preview.hasImage) {
            preview.label.setIcon(new ImageIcon(preview.image));
            preview.label.repaint();
        } else
            preview.label.setText("<html><center>Preview of " + preview.session.toString() + "<br />No image</center></html>");
    }
}
