/*
 * Contract for a GL texture with CPU-side pixel staging: fill with uploadBuffer or uploadImage,
 * push with upload on the GL thread, read back with readPixels or getBuffer, and free with delete.
 */
package dk.quanenor.render;

import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public interface Texture {
    public void upload();
    public void uploadBuffer(final Buffer buffer);
    public void uploadImage(final BufferedImage image, final boolean flip);
    public void sync();
    
    public int getWidth();
    public int getHeight();
    public int getPixelFormat();
    public int getTextureId();
    public int getInternalFormat();    
    
    public ByteBuffer readPixels(final int mode);
    public ByteBuffer getBuffer();
    
    public void delete();
}
