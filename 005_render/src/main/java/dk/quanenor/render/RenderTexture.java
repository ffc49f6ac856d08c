/*
 * Keeps one 2D OpenGL texture together with a CPU-side byte buffer of pending pixels. uploadImage,
 * uploadBuffer and the image constructor fill that buffer under a shared lock and set a dirty
 * flag. upload, called with a current GL context, creates the texture on its first call and then
 * pushes the pending bytes into it. The bytes go either straight from the buffer (DIRECT) or
 * through a pixel unpack buffer object (PBO), as the upload mode selects. The byte count one image
 * needs comes from the internal format and is checked against the pending data before each
 * transfer. readPixels uploads and then reads the texture back into a new buffer, and delete frees
 * the GPU objects and returns the pending buffer to BufferManager.
 */
package dk.quanenor.render;

import dk.quanenor.buffermanager.BufferManager;

import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;

public final class RenderTexture implements Texture {
    private final int width;
    private final int height;
    /**
     * -1 means no GL texture exists yet: upload creates one and stores its name here, delete sets
     * -1 again, and setInternalFormat refuses to run once it is set.
     */
    private int textureId;
    /**
     * Selects the transfer path in upload and readPixels; the pixel buffer object is generated
     * only when this is PBO at the moment upload creates the texture.
     */
    private UploadMode uploadMode;    
    /**
     * Pending pixel bytes, left flipped so that position to limit is exactly what upload sends;
     * filled by the fill methods and read by upload under lock, and obtained from and released to
     * BufferManager.
     */
    private ByteBuffer data;
    /**
     * Holds the name of the single pixel buffer object; it is allocated only in PBO mode.
     */
    private int[] pixelBuffers;
    private int dataType;
    /**
     * Set after each fill so the next upload transfers the pending data; upload clears it.
     */
    private boolean dirty;
    private int wrapMode;
    /**
     * Scratch array for the raster copy in copyImage, reused while an image's byte count stays the
     * same.
     */
    private byte[] pixelBytes;
    
    private int internalFormat;
    private int pixelFormat;
    /**
     * Bytes one full image takes in the internal format, from updateByteSize; e.g. 640x480 RGBA is
     * 640*480*4 = 1228800.
     */
    private int byteSize;
    
    private float[] borderColor;
    private int filter;
    /**
     * Guards data so a fill on one thread and a transfer on the GL thread never work on it at the
     * same time.
     */
    private final Object lock = new Object();    
    
    /**
     * byteSize is derived from the GL internal format. Pixel format starts
     * as GL_RGB and upload mode as DIRECT.
     */
    public RenderTexture (final int width, final int height, final int internalFormat) {
        this.width = width;
        this.height = height;
        this.internalFormat = internalFormat;
        this.pixelFormat = GL.GL_RGB;
        this.uploadMode = UploadMode.DIRECT;
        this.dataType = GL.GL_UNSIGNED_BYTE;
        this.borderColor = new float[] {0,0,0,0};
        this.wrapMode = GL2.GL_CLAMP;
        this.filter = GL.GL_LINEAR;
        this.textureId = -1;
        this.dirty = false;
        
        // Must come after width, height and internalFormat are assigned, because it multiplies
        // them.
        updateByteSize();
    }
    
    /**
     * The flip argument is not used here: the image is always copied top raster row first, and
     * dirty is set so the first upload sends it.
     */
    public RenderTexture (final BufferedImage image, final boolean flip) {        
        // Starts with the RGBA internal format from the two-int constructor; the formats are then
        // reset from the image's component count.
        this(image.getWidth(), image.getHeight());
            
        final int nrOfColorComponents = image.getColorModel().getNumComponents();
        // Exactly four color components select RGBA for both the pixel and the internal format;
        // any other count selects RGB.
        boolean hasAlpha = nrOfColorComponents == 4;
        if (hasAlpha) {
            this.pixelFormat = GL.GL_RGBA;
            System.out.println("Alpha!!");
            // Allowed at this point because textureId is still -1; the call also recomputes
            // byteSize for the new format.
            setInternalFormat(GL.GL_RGBA);
        } else {
            this.pixelFormat = GL.GL_RGB;
            setInternalFormat(GL.GL_RGB);
        }
        
        copyImage(image, false);     
        this.dirty = true;
    }
    
    public RenderTexture (final int width, final int height) {
        this(width, height, GL.GL_RGBA);
    }
    
    /**
     * Needs a thread with a current GL context. The first call generates the texture, applies the
     * filter, wrap and border fields and allocates storage without pixels. Every call then binds
     * the texture, and the pending data is transferred only when dirty is set.
     */
    @Override
    public final void upload() {        
        // Creation runs once, so filter, wrap mode and border color set after the first upload are
        // not applied to the texture.
        if (textureId == -1) {
            final GL2 gl = GLContext.getCurrent().getGL().getGL2();
            int[] x = new int[1];
            gl.glGenTextures(1, x, 0);
            textureId = x[0];

            gl.glBindTexture(GL.GL_TEXTURE_2D, textureId);

            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, filter);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, filter);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, wrapMode);
            gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, wrapMode);
            gl.glTexParameterfv(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_BORDER_COLOR, borderColor, 0);

            /**
             * Create our texture in GPU memory
             */
            if (uploadMode == UploadMode.PBO) {
                pixelBuffers = new int[1];
                gl.glGenBuffers(1, pixelBuffers, 0);
                gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pixelBuffers[0]);
                // The unpack buffer is sized to one full image and gets no contents here;
                // GL_STREAM_DRAW suits data rewritten on each transfer.
                gl.glBufferData(GL2.GL_PIXEL_UNPACK_BUFFER, byteSize, null, GL2.GL_STREAM_DRAW);
                // While the unpack buffer is bound, the last argument 0 is a byte offset into that
                // buffer rather than a client pointer.
                gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat,width,height,0, pixelFormat, dataType, 0);    
                // Unbinding matters: while an unpack buffer stays bound, later pixel calls would
                // read their pointer arguments as offsets into it.
                gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);
            } else if (uploadMode == UploadMode.DIRECT) {
                // A null pointer only allocates storage; the contents stay undefined until the
                // first glTexSubImage2D.
                gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat,width,height,0, pixelFormat, dataType, null);
            } else {
                System.out.println("Unknown texture type: " + uploadMode);
            }
        }             
        
        /**
         * Bind our texture so we can update its data
         */
        final GL2 gl = GLContext.getCurrent().getGL().getGL2();
        // The texture is bound on every call, even when nothing is pending, so readPixels, which
        // calls upload first, reads from this texture.
        gl.glBindTexture(GL.GL_TEXTURE_2D, textureId);
        if (dirty) {
            // Holding the lock stops a fill from replacing or rewriting data halfway through a
            // transfer.
            synchronized (lock) {
                if (uploadMode == UploadMode.PBO) {
                    /**
                     * Bind the pixel buffer that we use to transmit pixel data
                     */
                    gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pixelBuffers[0]);

                    /**
                     * Map the pixel buffer and copy the pending data into it
                     */
                    final ByteBuffer buffer = gl.glMapBuffer(GL2.GL_PIXEL_UNPACK_BUFFER,GL2.GL_WRITE_ONLY);            

                    // The pending bytes must equal exactly one full image, e.g. 921600 for 640x480
                    // RGB; any other count skips the transfer, but the buffer is still unmapped.
                    if (byteSize != data.remaining()) {
                        System.out.println("Error uploading image data to GPU, had " + data.remaining() + "bytes needed " + byteSize + "bytes");

                        gl.glUnmapBuffer(GL2.GL_PIXEL_UNPACK_BUFFER);
                    } else {
                        // Copies into the mapped memory and moves data's position up to its limit.
                        buffer.put(data);

                        gl.glUnmapBuffer(GL2.GL_PIXEL_UNPACK_BUFFER);		

                        // Reads from offset 0 of the bound unpack buffer, which now holds the
                        // pixels just written.
                        gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, width, height, pixelFormat, dataType, 0);
                    }

                    /**
                     * And unbind afterward.
                     */
                    gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER,0);
                } else if (uploadMode == UploadMode.DIRECT) {
                    if (data.remaining() != byteSize) {
                        System.out.println("Error uploading image data to GPU, had " + data.remaining() + "bytes needed " + byteSize + "bytes");
                        System.out.println("Wrong buffer [" + data.hashCode() + "]");
                    } else {
                        // When the width is not a multiple of four, rows may not start on 4-byte
                        // boundaries, e.g. width 30 RGB gives 90-byte rows. Unpack alignment
                        // therefore drops to 1 for this call and is set back to the GL default of
                        // 4 afterwards.
                        if (width % 4 != 0) {
                            gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
                        }

                        gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, width, height, pixelFormat, dataType, data);

                        if (width % 4 != 0) {
                            gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 4);
                        }
                    }
                } else {
                    System.out.println("Unknown texture type");
                }

                // Cleared even after a size mismatch, under the lock so a fill that follows the
                // copy keeps its flag.
                dirty = false;
            }
        }
    }

    @Override
    public final void sync() {
    }
    
    /**
     * Copies the image into the pending buffer, bottom row first when flip is set, and marks it
     * for the next upload.
     */
    @Override
    public final void uploadImage(final BufferedImage image, final boolean flip) {
        copyImage(image, flip);
        dirty = true;
    }
    
    /**
     * Copies the remaining elements of an int, byte or float buffer into the pending byte buffer
     * and leaves it flipped for upload. When the pending buffer is too small it is swapped for a
     * new one from BufferManager. The source's position ends at its limit, and any other buffer
     * type throws before dirty is set.
     */
    @Override
    public final void uploadBuffer (final Buffer buffer) {
        synchronized (lock) {
            if (data != null) {
                // Resets position and limit to the full capacity, so the capacity checks and
                // writes below start from byte 0.
                data.clear();
            }
            
            if (buffer instanceof IntBuffer) {
                final IntBuffer source = (IntBuffer) buffer;

                // asIntBuffer views the bytes from position 0 as ints, so its capacity is a
                // quarter of the byte capacity; e.g. 4096 bytes hold 1024 ints.
                if (data == null || data.asIntBuffer().capacity() < source.remaining()) {
                    if (data != null) {
                        BufferManager.release(data);
                        data = null;
                    }
                    data = BufferManager.allocate(source.remaining() << 2);
                }

                // The int view keeps its own position, so writing through it leaves data's
                // position at 0.
                final IntBuffer destination = data.asIntBuffer();
                destination.put(source);

                // Sets data's position to the bytes written, e.g. 100 ints give 400, so the flip
                // below puts the limit at exactly the copied bytes.
                data.position(destination.position() << 2);
            } else if (buffer instanceof ByteBuffer) {
                final ByteBuffer source = (ByteBuffer) buffer;

                if (data == null || data.capacity() < source.remaining()) {
                    if (data != null) {
                        BufferManager.release(data);
                        data = null;
                    }
                    data = BufferManager.allocate(source.remaining());
                }

                // Writing through the byte buffer itself advances data's position, so no
                // adjustment is needed.
                data.put(source);
                
            } else if (buffer instanceof FloatBuffer){
                final FloatBuffer source = (FloatBuffer) buffer;

                if (data == null || data.asFloatBuffer().capacity() < source.remaining()) {
                    if (data != null) {
                        BufferManager.release(data);
                        data = null;
                    }
                    data = BufferManager.allocate(source.remaining() << 2);
                }

                final FloatBuffer destination = data.asFloatBuffer();
                destination.put(source);

                data.position(destination.position() << 2);
            } else {
                throw new UnsupportedOperationException("Only ByteBuffer, FloatBuffer and IntBuffer are supported atm");
            }

            // Limit becomes the byte count written and position 0; upload compares this count with
            // byteSize.
            data.flip();
        }
        
        dirty = true;
    }
    
    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    /**
     * Reads the image raster into pixelBytes as one byte per component, then writes it into the
     * pending buffer row by row. getDataElements fills a byte array, which matches rasters whose
     * transfer type is bytes.
     */
    private void copyImage(final BufferedImage image, final boolean flip) {
        if (image.getWidth() != this.width || image.getHeight() != this.height) {
            try {
                throw new IllegalStateException();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("You cannot update a texture with an image of different dimensions!");
            }
        }
        final int nrOfColorComponents = image.getColorModel().getNumComponents();
        // One byte per component, e.g. a 640x480 RGB image gives 640*480*3 = 921600 bytes.
        final int bufferSize = image.getWidth()  * image.getHeight() * nrOfColorComponents;
        
        if (pixelBytes == null || pixelBytes.length != bufferSize) {
            pixelBytes = new byte[bufferSize];
        }      
        
        image.getRaster().getDataElements( 0, 0, image.getWidth(), image.getHeight(), pixelBytes);
  
        synchronized (lock) {
            // The check is against the image's byte count, not byteSize; a larger existing buffer
            // is cleared and reused.
            if (data == null || data.capacity() < bufferSize) {
                if (data != null) {
                    BufferManager.release(data);
                    data = null;
                }
                data = BufferManager.allocate(pixelBytes.length);
            } else {
                data.clear();
            }

            // With flip set, raster rows are written last to first, e.g. 2, 1, 0 for a three-row
            // image; each row's width*components bytes keep their order.
            if (flip) {
                for (int row = image.getHeight()-1; row >= 0; row--) {
                    for (int col=0; col < image.getWidth()*nrOfColorComponents; col++) {
                        final byte value = pixelBytes[row * image.getWidth()*nrOfColorComponents + col];
                        
                        data.put(value);
                    }
                }
            } else {
                for (int row = 0; row < image.getHeight(); row++) {
                    for (int col=0; col < image.getWidth()*nrOfColorComponents; col++) {
                        final byte value = pixelBytes[row * image.getWidth()*nrOfColorComponents + col];
                        
                        data.put(value);
                    }
                }
            }
            // Leaves position 0 and the limit at the image's byte count for upload.
            data.flip();
        }
    }

    /**
     * Works only before the texture exists, since the format fixes the storage upload allocates;
     * once a texture exists the call exits the process. Otherwise it recomputes byteSize.
     */
    public final void setInternalFormat(final int internalFormat) {
        if (this.textureId != -1) {
            System.out.println("You cannot set texture type after texture is created!");
            System.exit(-1);
        }
        
        this.internalFormat = internalFormat;
        
        updateByteSize();
    }
    /**
     * Uploads pending data first. mode selects the layout: 1 luminance bytes, 2 RGB, 3
     * BGR, 4 BGRA, 5 BGRA floats. Other values leave output null.
     */
    @Override
    public final ByteBuffer readPixels(final int mode) {
        final GL2 gl = GLContext.getCurrent().getGL().getGL2();
        
        // Makes sure the texture exists, pending data is transferred and the texture is bound
        // before anything is read.
        upload();
        
        ByteBuffer output = null;
        
        // Output holds one image in the requested layout, e.g. 100x50 in mode 4 is 100*50*4 =
        // 20000 bytes, and mode 5, four floats of four bytes per pixel, is 80000.
        switch (mode) {
            case 1: 
                output = BufferManager.allocate(width * height);
                break;
            case 2:
            case 3:
                output = BufferManager.allocate(width * height * 3);
                break;
            case 4:
                output = BufferManager.allocate((width * height) << 2);
                break;
            case 5:
                output = BufferManager.allocate(((width * height) << 2) << 2);
                break;
            default:
                break;
        }
        if (uploadMode == UploadMode.DIRECT) {
            // Same row-alignment reasoning as in upload, applied to pack alignment for the read.
            if (width % 4 != 0) {
                gl.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);
            }

            switch (mode) {
                case 1: 
                    gl.glGetTexImage(GL.GL_TEXTURE_2D, 0, GL2.GL_LUMINANCE, GL.GL_UNSIGNED_BYTE, output);
                    break;
                case 2:
                    gl.glGetTexImage(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, output);
                    break;
                case 3:
                    gl.glGetTexImage(GL.GL_TEXTURE_2D, 0, GL2.GL_BGR, GL.GL_UNSIGNED_BYTE, output);
                    break;
                case 4:
                    gl.glGetTexImage(GL.GL_TEXTURE_2D, 0, GL2.GL_BGRA, GL.GL_UNSIGNED_BYTE, output);
                    break;
                case 5:
                    gl.glGetTexImage(GL.GL_TEXTURE_2D, 0, GL2.GL_BGRA, GL.GL_FLOAT, output);
                    break;
                default:
                    break;
            }

            if (width % 4 != 0) {
                gl.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 4);
            }
        } else {
            // In PBO mode glReadPixels reads the currently bound read framebuffer into the pack
            // buffer at offset 0, and the result is copied out through a mapping.
            gl.glBindBuffer(GL2.GL_PIXEL_PACK_BUFFER, pixelBuffers[0]);
            switch (mode) {
                case 1: 
                    gl.glReadPixels( 0, 0, width, height, GL2.GL_LUMINANCE, GL.GL_UNSIGNED_BYTE, 0);
                    break;
                case 2:
                    gl.glReadPixels( 0, 0, width, height, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, 0);
                    break;
                case 3:
                    gl.glReadPixels( 0, 0, width, height, GL2.GL_BGR, GL.GL_UNSIGNED_BYTE, 0);
                    break;
                case 4:
                    gl.glReadPixels( 0, 0, width, height, GL2.GL_BGRA, GL.GL_UNSIGNED_BYTE, 0);
                    break;
                case 5:
                    gl.glReadPixels( 0, 0, width, height, GL2.GL_BGRA, GL.GL_FLOAT, 0);
                    break;
                default:
                    break;
            }
            // The pixel buffer holds one full image, so only as many bytes as output holds are
            // copied, e.g. one per pixel for luminance from an RGBA texture.
            final ByteBuffer mapped = gl.glMapBuffer(GL2.GL_PIXEL_PACK_BUFFER, GL2.GL_READ_ONLY);
            mapped.limit(Math.min(mapped.capacity(), output.remaining()));
            output.put(mapped);      
            // Leaves output readable from position 0 up to the bytes copied.
            output.flip();
            gl.glUnmapBuffer(GL2.GL_PIXEL_PACK_BUFFER);
            gl.glBindBuffer(GL2.GL_PIXEL_PACK_BUFFER, 0);
        }
        
        return output;
    }
    
    public final void setPixelFormat(final int format) {
        this.pixelFormat = format;
    }
    
    public final void setDataType(final int type) {
        this.dataType = type;
    }
    
    public final void setWrapMode(final int type) {
        this.wrapMode = type;
    }
    
    public final void setFilter(final int filter) {
        this.filter = filter;
    }

    @Override
    public final int getInternalFormat() {
        return internalFormat;
    }
    
    public final void setBorderColor(final float r, final float g, final float b, final float a) {
        borderColor[0] = r;
        borderColor[1] = g;
        borderColor[2] = b;
        borderColor[3] = a;        
    }
    
    /**
     * Deletes the GL texture and, in PBO mode, its pixel buffer; a current context is needed only
     * while a texture exists. The pending buffer goes back to BufferManager in every case, so a
     * second call does nothing.
     */
    @Override
    public final void delete() {
        if (textureId != -1) {
            final GL2 gl = GLContext.getCurrent().getGL().getGL2();

            int[] x = new int[1];
            x[0] = textureId;

            gl.glDeleteTextures(1, x, 0);
            textureId = -1;

            if (pixelBuffers != null) {
                switch (uploadMode) {
                    case PBO:
                        gl.glDeleteBuffers(1, pixelBuffers, 0);
                        break;
                }
            }
            pixelBuffers = null;
        }
        
        if (data != null) {
            BufferManager.release(data);
            data = null;
        }
    }

    /**
     * Bytes per pixel by internal format: 1 for single-channel bytes, 3 for RGB and BGR, 4 for
     * RGBA, ABGR and BGRA, 2 for luminance-alpha, 16 for RGBA32F, 12 for RGB32F and 4 for
     * LUMINANCE32F. E.g. 256x256 RGBA32F is 65536<<4 = 1048576. An unknown format keeps one byte
     * per pixel and prints a message.
     */
    private void updateByteSize() {
        byteSize = width * height;
       
        switch (this.internalFormat) {
            case GL2.GL_RED:
            case GL2.GL_GREEN:
            case GL2.GL_BLUE:
            case GL2.GL_ALPHA:
            case GL2.GL_LUMINANCE:
                break;
            case GL.GL_RGB:
            case GL2.GL_BGR:
              byteSize *= 3;
                break;
            case GL.GL_RGBA:
            case GL2.GL_ABGR_EXT:
            case GL2.GL_BGRA: 
                byteSize = (byteSize << 2);
                break;
            case GL2.GL_LUMINANCE_ALPHA:
                byteSize = (byteSize << 1);
                break;

            case GL2.GL_RGBA32F:
                byteSize <<= 4;
                break;
            case GL2.GL_RGB32F:
                byteSize *= 12;
                break;

            case GL.GL_LUMINANCE32F:
                byteSize <<= 2;
                break;
            default:
                System.out.println("Unknown internal texture type: " + this.internalFormat);
                break;
        }        
    }
    
    /**
     * Rewinds data so the copy starts at byte 0 whatever an earlier upload did to the position;
     * data must be non-null, that is filled and not deleted.
     */
    @Override
    public final ByteBuffer getBuffer() {
        data.rewind();
        return BufferManager.copy(data);
    }

    @Override
    public final int getPixelFormat() {
        return pixelFormat;
    }

    @Override
    public final int getTextureId() {
        return textureId;
    }
    
    /**
     * Must be set before the first upload, because the pixel buffer object is generated only when
     * the texture is created.
     */
    public final void setUploadMode(final UploadMode mode) {
        uploadMode = mode;
    }
    
    @Override
    public final String toString() {
        return "RenderTex: " + width + "x"+ height + " - " + data;
    }
}
