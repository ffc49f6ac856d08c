package dk.quanenor.gl.shader;

import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * Writes the result of each accepted candidate as (x, y, id, angle): x and y 0..1 of the frame,
 * id >= 0 for a tag and -1 for a finger, angle in radians. Rejected slots are 0.
 */
public final class RotationShader extends ShaderProgram {

	public RotationShader() {
		this.uniforms.add(new IntUniform("center", 0));
		this.uniforms.add(new IntUniform("id", 1));
		this.uniforms.add(new IntUniform("rotation", 2));
	}

	@Override
	protected String fragmentSource() {
		return "rotation.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
