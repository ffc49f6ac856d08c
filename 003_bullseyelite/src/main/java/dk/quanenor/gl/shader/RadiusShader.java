package dk.quanenor.gl.shader;

import dk.quanenor.render.FloatUniform;
import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * Keeps the scores that are the highest within radius pixels (ties go to the first in row
 * order) and marks them with alpha 1; every other pixel becomes 0.
 */
public final class RadiusShader extends ShaderProgram {

	private final FloatUniform radius = new FloatUniform("radius", 0);

	public RadiusShader(float radius) {
		this.uniforms.add(new IntUniform("score", 0));
		this.uniforms.add(this.radius);
		setRadius(radius);
	}

	public final void setRadius(float value) {
		this.radius.setValue(value);
	}

	@Override
	protected String fragmentSource() {
		return "radius.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
