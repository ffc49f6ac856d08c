package dk.quanenor.gl.shader;

import dk.quanenor.render.ShaderProgram;

/**
 * Copies the texture on unit 0 to the output, one texel per fragment.
 */
public class PassthroughShader extends ShaderProgram {

	@Override
	protected String fragmentSource() {
		return "passthrough.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
