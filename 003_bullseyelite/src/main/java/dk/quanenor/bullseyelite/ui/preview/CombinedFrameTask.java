/*
 * Runnable passed to the dispatcher after each update: it shows the combined image as the label
 * icon when hasImage is set, or a fixed no-preview notice otherwise.
 */
package dk.quanenor.bullseyelite.ui.preview;

import javax.swing.ImageIcon;

final class CombinedFrameTask implements Runnable {
    private CombinedPreview preview;

    CombinedFrameTask(CombinedPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void run() {
        if (this.preview.hasImage)
            this.preview.label.setIcon(new ImageIcon(this.preview.image));
        else
            this.preview.label.setText("<html><center>No combined camera preview</center></html>");
    }
}
