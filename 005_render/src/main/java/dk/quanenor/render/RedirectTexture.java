/*
 * Forwards each Texture method to a replaceable target texture, so code holding this object always
 * works on whichever texture was set last. Besides the forwarding methods, only setTarget,
 * getTarget and toString act on the wrapper itself; toString prefixes the target's own text.
 */
package dk.quanenor.render;

import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class RedirectTexture implements Texture {
	
	private Texture target;

	public RedirectTexture(Texture texture) {
		this.target = texture;
	}

	/**
	 * Takes effect on the next forwarded call; nothing is uploaded or deleted here, and the
	 * previous target is only dropped from this wrapper.
	 */
	public final void setTarget(Texture target) {
		this.target = target;
	}

	@Override
	public final void upload() {
		this.target.upload();
	}

	@Override
	public final int getHeight() {
		return this.target.getHeight();
	}

	@Override
	public final int getTextureId() {
		return this.target.getTextureId();
	}

	@Override
	public final int getWidth() {
		return this.target.getWidth();
	}

	@Override
	public final ByteBuffer readPixels(int mode) {
		return this.target.readPixels(mode);
	}

	@Override
	public final int getInternalFormat() {
		return this.target.getInternalFormat();
	}

	@Override
	public final void sync() {
		this.target.sync();
	}

	@Override
	public final void uploadBuffer(Buffer buffer) {
		this.target.uploadBuffer(buffer);
	}

	/**
	 * Deletes the current target; a later setTarget can point this wrapper at another texture.
	 */
	@Override
	public final void delete() {
		this.target.delete();
	}

	public final Texture getTarget() {
		return this.target;
	}

	@Override
	public final ByteBuffer getBuffer() {
		return this.target.getBuffer();
	}

	@Override
	public final int getPixelFormat() {
		return this.target.getPixelFormat();
	}

	@Override
	public final void uploadImage(BufferedImage image, boolean flip) {
		this.target.uploadImage(image, flip);
	}
	
	@Override
	public final String toString() {
		return "RedirectTex: " + this.target;
	}

}
