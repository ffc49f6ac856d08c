package dk.quanenor.gl;

import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.gl.filters.ClearColorSpec;
import dk.quanenor.render.GLRenderer;
import dk.quanenor.render.PostEffect;
import dk.quanenor.render.RedirectTexture;
import dk.quanenor.render.RenderException;
import dk.quanenor.render.TextureUnits;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;

/**
 * Reads a texture back after the passes of each frame, while it is enabled and the texture has a
 * target. mode is the layout of RenderTexture.readPixels: 1 luminance, 2 RGB, 3 BGR, 4 BGRA bytes,
 * 5 BGRA floats. Rows come first-row-first, as the texture was uploaded.
 */
public final class Extractor implements PostEffect {

	private final RedirectTexture texture;

	private String name;

	private int mode;

	private boolean active = true;

	private int readFormat = GL.GL_RGBA;

	private ClearColorSpec clearColor;

	private int offsetX = -1, offsetY = -1;

	private int width, height;

	private ByteBuffer pixels;

	private int pixelWidth, pixelHeight, pixelMode;

	private int frame;

	private int pendingIndex = -1;

	public Extractor(RedirectTexture texture, int mode) {
		this(texture, mode, "Extractor");
	}

	public Extractor(RedirectTexture texture, int mode, String name) {
		this.texture = texture;
		this.mode = mode;
		this.name = name;
	}

	@Override
	public final void render(TextureUnits binder, GLRenderer renderer) throws RenderException {
		if (!this.active || this.texture.getTarget() == null) {
			return;
		}

		// A PBO texture is read through the bound framebuffer, so the texture is attached first.
		this.texture.upload();
		GLContext.getCurrent().getGL().glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, this.texture.getTextureId(), 0);

		ByteBuffer read = this.texture.readPixels(this.mode);

		if (read == null) {
			throw new RenderException(this.name + ": no read-back mode " + this.mode);
		}

		synchronized (this) {
			if (this.pixels != null) {
				BufferManager.release(this.pixels);
			}

			this.pixels = read;
			this.pixelWidth = this.texture.getWidth();
			this.pixelHeight = this.texture.getHeight();
			this.pixelMode = this.mode;
			this.pendingIndex = ++this.frame;
		}
	}

	/**
	 * A pooled copy of the last read-back, which the caller releases.
	 */
	public final synchronized ByteBuffer readBuffer() throws RenderException {
		if (this.pixels == null) {
			throw new RenderException(this.name + ": nothing read back");
		}

		this.pixels.rewind();

		return BufferManager.copy(this.pixels);
	}

	/**
	 * The last read-back drawn over the clear colour, scaled to the size set; from the offset on
	 * at 1:1 when the offset is not -1. Throws while nothing has been read since invalidate(), as
	 * the previews and the debug window expect.
	 */
	public final synchronized BufferedImage getImage() throws RenderException {
		if (this.pixels == null) {
			throw new RenderException(this.name + ": nothing read back");
		}

		if (this.pixelMode < 1 || this.pixelMode > 5) {
			throw new RenderException(this.name + ": no image for read-back mode " + this.pixelMode);
		}

		BufferedImage source = new BufferedImage(this.pixelWidth, this.pixelHeight, BufferedImage.TYPE_INT_ARGB);
		ByteBuffer in = this.pixels.duplicate().order(ByteOrder.nativeOrder());
		in.rewind();

		for (int y = 0; y < this.pixelHeight; y++) {
			for (int x = 0; x < this.pixelWidth; x++) {
				int r, g, b, a = 255;

				switch (this.pixelMode) {
					case 1:
						r = g = b = in.get() & 0xFF;
						break;
					case 2:
						r = in.get() & 0xFF;
						g = in.get() & 0xFF;
						b = in.get() & 0xFF;
						break;
					case 3:
					case 4:
						b = in.get() & 0xFF;
						g = in.get() & 0xFF;
						r = in.get() & 0xFF;

						if (this.pixelMode == 4) {
							a = in.get() & 0xFF;
						}
						break;
					default:
						b = toByte(in.getFloat());
						g = toByte(in.getFloat());
						r = toByte(in.getFloat());
						a = toByte(in.getFloat());
						break;
				}

				source.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
			}
		}

		int outWidth = this.width > 0 ? this.width : this.pixelWidth;
		int outHeight = this.height > 0 ? this.height : this.pixelHeight;
		int sx = Math.max(this.offsetX, 0);
		int sy = Math.max(this.offsetY, 0);
		int sw = this.offsetX < 0 ? this.pixelWidth : outWidth;
		int sh = this.offsetY < 0 ? this.pixelHeight : outHeight;

		// Read-backs without alpha (modes 1 to 3) give an image without alpha.
		BufferedImage image = new BufferedImage(outWidth, outHeight, this.readFormat == GL.GL_RGB || this.pixelMode < 4 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();

		if (this.clearColor != null) {
			graphics.setColor(this.clearColor.toColor());
			graphics.fillRect(0, 0, outWidth, outHeight);
		}
		else {
			graphics.setComposite(AlphaComposite.Src);
		}

		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(source, 0, 0, outWidth, outHeight, sx, sy, sx + sw, sy + sh, null);
		graphics.dispose();

		return image;
	}

	private static int toByte(float value) {
		return Math.round(Math.max(0f, Math.min(1f, value)) * 255f);
	}

	/**
	 * Drops the last read-back, so the next image comes from a later frame.
	 */
	public final synchronized void invalidate() {
		if (this.pixels != null) {
			BufferManager.release(this.pixels);
			this.pixels = null;
		}

		this.pendingIndex = -1;
	}

	/**
	 * The frame number of the read-back held, -1 when there is none.
	 */
	public final synchronized int getPendingIndex() {
		return this.pendingIndex;
	}

	public final void setEnabled(boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return this.active;
	}

	/**
	 * The read-back mode, 1 to 5.
	 */
	public final void setChannels(int mode) {
		this.mode = mode;
	}

	/**
	 * GL_RGB gives images without alpha.
	 */
	public final void setReadFormat(int format) {
		this.readFormat = format;
	}

	public final void setClearColor(ClearColorSpec color) {
		this.clearColor = color;
	}

	public final synchronized void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	public final int getOffsetX() {
		return this.offsetX;
	}

	public final int getOffsetY() {
		return this.offsetY;
	}

	/**
	 * The image size; 0 keeps the texture's size.
	 */
	public final synchronized void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public final String toString() {
		return this.name;
	}
}
