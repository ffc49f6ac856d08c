package dk.quanenor.gl.filters;

import dk.quanenor.render.BooleanUniform;
import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * Grows a camera's limit texture: red holds the darkest and green the brightest value seen per
 * pixel. It reads the filtered frame (unit 0) as brightness, red and blue swapped first when
 * swap is set, and the previous limits (unit 1). A red image (lowest 1, highest 0) starts a new
 * recording; a green one (0, 1) passes the camera image through unchanged.
 */
public final class ColorConverter extends ShaderProgram {

	public ColorConverter(boolean swap) {
		this.uniforms.add(new IntUniform("frame", 0));
		this.uniforms.add(new IntUniform("limits", 1));
		this.uniforms.add(new BooleanUniform("swap", swap));
	}

	@Override
	protected String fragmentSource() {
		return "colorconvert.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
