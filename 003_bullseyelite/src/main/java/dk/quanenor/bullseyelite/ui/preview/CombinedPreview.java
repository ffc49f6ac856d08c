/*
 * Shows the tracker's combined-pass image, sized to the target grid's aspect ratio. activate sizes
 * and enables the combined pass, each update captures the image through the overridable
 * captureImage and dispatches a frame task, and deactivate disables the pass. Subclasses draw on
 * image after calling super.captureImage.
 */
package dk.quanenor.bullseyelite.ui.preview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import dk.quanenor.bullseyelite.Dispatcher;
import dk.quanenor.bullseyelite.domain.Bundle;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

public class CombinedPreview extends ViewSettings {
    BufferedImage image;
    protected boolean hasImage;
    private boolean showEmptyHint = true;

    public CombinedPreview(int width, boolean showEmptyHint) {
        // Height is width divided by the target grid's aspect ratio; width 512 with a ratio of 4/3
        // gives 384.
        this(width, (int) (width / TrackingCore.getInstance().getTracker().getTargetGrid().getAspectRatio()), showEmptyHint);
    }

    private CombinedPreview(int width, int height, boolean showEmptyHint) {
        super(width, height);
        this.showEmptyHint = showEmptyHint;
    }

    @Override
    public void activate() {
        hasImage = false;
        TrackingCore.getInstance().getTracker().getCombinedPass().setSize(width, height);
        TrackingCore.getInstance().getTracker().getCombinedPass().setEnabled(true);
    }

    @Override
    public final void update(Bundle bundle) {
        captureImage(bundle);

        Dispatcher.dispatch(new CombinedFrameTask(this));
    }

    @Override
    public void deactivate() {
        TrackingCore.getInstance().getTracker().getCombinedPass().setEnabled(false);
    }

    protected void captureImage(Bundle bundle) {
        try {
            image = TrackingCore.getInstance().getTracker().getCombinedPass().getImage();

            // The hint is drawn only when enabled and the bundle has neither entries nor values;
            // each line gets a black copy one pixel offset as a shadow.
            if (showEmptyHint && (bundle.getEntries().isEmpty() && bundle.getValues().isEmpty())) {
                Graphics g = image.getGraphics();
                g.setColor(Color.BLACK);
                g.drawString("No objects detected", 10 + 1, 50 + 1);
                g.drawString("Put some tags on the surface and/or tweak the settings", 10 + 1, 70 + 1);

                g.setColor(Color.WHITE);
                g.drawString("No objects detected", 10, 50);
                g.drawString("Put some tags on the surface and/or tweak the settings", 10, 70);
            }

            if (!hasImage) {
                hasImage = true;
                Dispatcher.dispatch(new CombinedClearTask(this));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            hasImage = false;
        }
    }
}
