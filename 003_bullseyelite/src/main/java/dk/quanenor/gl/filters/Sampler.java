package dk.quanenor.gl.filters;

import dk.quanenor.render.BooleanUniform;
import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * Turns the camera frame (unit 0) into the brightness image the tracker sees, stretched per pixel
 * between the lowest and highest value of the limit texture (unit 1, red and green). When
 * flipped, the image is turned upside down.
 */
public final class Sampler extends ShaderProgram {

	private final BooleanUniform flip;

	public Sampler(boolean flipped) {
		this.flip = new BooleanUniform("flip", flipped);
		this.uniforms.add(new IntUniform("frame", 0));
		this.uniforms.add(new IntUniform("limits", 1));
		this.uniforms.add(this.flip);
	}

	public final void setFlipped(boolean flipped) {
		this.flip.setValue(flipped);
	}

	@Override
	protected String fragmentSource() {
		return "sampler.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
