/*
 * Callback for decoded frame buffers and for changes in frame size.
 */
package dk.quanenor.bullseyelite.tracking;

import java.nio.ByteBuffer;

public interface FrameListener {

    public void onFrame(ByteBuffer buffer);

    public void onSizeChanged(int width, int height);
}
