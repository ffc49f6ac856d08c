/*
 * Combined preview that also draws every detected tag marker and cursor from the bundle onto the
 * image, each scaled to the image's width and height.
 */
package dk.quanenor.bullseyelite.ui.preview;

import java.awt.Graphics2D;

import dk.quanenor.bullseyegenerator.TagMarker;
import dk.quanenor.bullseyelite.domain.Bundle;
import dk.quanenor.bullseyelite.domain.Cursor;

public final class TrackingView extends CombinedPreview {
    public TrackingView(int width) {
        super(width, true);
    }

    @Override
    protected final void captureImage(Bundle bundle) {
        super.captureImage(bundle);

        // Skips drawing when no combined image has been fetched yet.
        if (this.image != null) {
            Graphics2D g2 = this.image.createGraphics();

            for (TagMarker t : bundle.getEntries().values()) {
                t.draw(g2, this.image.getWidth(), this.image.getHeight());
            }

            for (Cursor c : bundle.getValues()) {
                c.draw(g2, this.image.getWidth(), this.image.getHeight());
            }
            g2.dispose();
        }
    }
}
