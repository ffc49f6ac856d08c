package dk.quanenor.gl.shader;

import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * Draws a camera image into the frame through the camera's lookup texture: each frame pixel's
 * target grid position gives the camera position (0..1) to sample. Where the grid has no point,
 * alpha is 0 and the frame keeps what it had.
 */
public final class MarkerOverlay extends ShaderProgram {

	public MarkerOverlay() {
		this.uniforms.add(new IntUniform("source", 0));
		this.uniforms.add(new IntUniform("lookup", 1));
	}

	@Override
	protected String fragmentSource() {
		return "marker.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
