/*
 * Shows a camera's texture-stage image at a fixed preview size. activate enables and sizes the
 * texture stage, each update runs captureFrame and then dispatches a frame task, and deactivate
 * disables the stage. captureFrame is the extension point: subclasses call it first and then draw
 * on image.
 */
package dk.quanenor.bullseyelite.ui.preview;

import java.awt.image.BufferedImage;

import dk.quanenor.bullseyelite.Dispatcher;
import dk.quanenor.bullseyelite.domain.Bundle;
import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

public class SessionPreview extends ViewSettings {
    protected final Camera session;
    /**
     * Package-private so the dispatched tasks can read them; hasImage is false until the first
     * successful fetch and after any failure.
     */
    boolean hasImage;
    BufferedImage image;
    
    public SessionPreview(Camera session, int width) {
        // Width is capped at the video width, and height scales the video height by the same
        // ratio. For 1280x720 video and width 512 that is 512/1280*720 = 288.
        this(session, Math.min(width, session.getVideoMode().getWidth()), (int)((float)Math.min(width, session.getVideoMode().getWidth())/session.getVideoMode().getWidth()*session.getVideoMode().getHeight()));
    }
    
    private SessionPreview(Camera session, int width, int height) {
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
        Dispatcher.dispatch(new SessionBootingTask(this));
        session.getTextureStage().setEnabled(true);
        session.getTextureStage().setSize(width, height);
        // Reset so the first captured frame dispatches a clear task that removes the booting text.
        hasImage = false;
    }
    
    protected void captureFrame() {
        try {
            image = session.getTextureStage().getImage();
            
            if (!hasImage) {
                Dispatcher.dispatch(new SessionClearTask(this));
                hasImage = true;
            }
        } catch (Throwable t) {
            hasImage = false;
            t.printStackTrace();
        }
    }
    
    @Override
    public final void update(Bundle bundle) {
        captureFrame();
        Dispatcher.dispatch(new SessionFrameTask(this));
    }
    
    @Override
    public void deactivate() {
        session.getTextureStage().setEnabled(false);
    }
}
