/*
 * Shows a camera's debug-stage image at a fixed preview size. activate enables the result,
 * undistort and debug stages and sizes the debug stage to the preview. Each update then fetches
 * the image and dispatches label tasks, and deactivate disables the same three stages. The
 * hasImage flag decides whether the dispatched tasks show text or the image.
 */
package dk.quanenor.bullseyelite.ui.preview;

import java.awt.image.BufferedImage;

import dk.quanenor.bullseyelite.Dispatcher;
import dk.quanenor.bullseyelite.domain.Bundle;
import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

public final class CameraPreview extends ViewSettings {
    protected final Camera session;
    /**
     * Package-private so the dispatched tasks can read them; hasImage is false until the first
     * successful fetch and again after any failure.
     */
    boolean hasImage;
    BufferedImage image;
    
    public CameraPreview(Camera session, int width) {
        // Width is capped at the video width, and height scales the video height by the same
        // ratio. For 640x480 video and width 512 that is 512/640*480 = 384.
        this(session, Math.min(width, session.getVideoMode().getWidth()), (int)((float)Math.min(width, session.getVideoMode().getWidth())/session.getVideoMode().getWidth()*session.getVideoMode().getHeight()));
    }
    
    private CameraPreview(Camera session, int width, int height) {
        super(width, height);
        this.session = session;
        hasImage = false;
    }
    
    /** Default preview width; the tracking core is fetched first. */
    private static int defaultWidth() {
        TrackingCore.getInstance();
        return 512;
    }
    
    @Override
    public final void activate() {
        // The booting text is dispatched first, and hasImage is reset so the first frame after
        // activation dispatches a clear task.
        Dispatcher.dispatch(new CameraBootingTask(this));
        session.getResultPipeline().setEnabled(true);
        session.getUndistortPipeline().setEnabled(true);
        session.getDebugStage().setEnabled(true);
        session.getDebugStage().setSize(width, height);
        hasImage = false;
    }
    
    @Override
    public final void update(Bundle bundle) {
        try {
            image = session.getDebugStage().getImage();

            // Only the first good frame after activation, or after a failure, clears the label
            // text.
            if (!hasImage) {
                Dispatcher.dispatch(new CameraClearTask(this));
                hasImage = true;
            }
        } catch (Throwable t) {
            hasImage = false;
            t.printStackTrace();
        }

        // Dispatched whether or not the fetch failed, so a failure shows the no-image notice.
        Dispatcher.dispatch(new CameraFrameTask(this));
    }
    
    @Override
    public final void deactivate() {
        session.getDebugStage().setEnabled(false);
        session.getResultPipeline().setEnabled(false);
        session.getUndistortPipeline().setEnabled(false);
    }
}
