package dk.quanenor.gl.filters;

import dk.quanenor.render.FloatUniform;
import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * Noise filter over camera frames: a pixel takes the brightness of the new frame (unit 0) only
 * where it differs from the previous output (unit 1) by more than the threshold, and keeps the
 * previous value elsewhere.
 */
public final class ThresholdFilter extends ShaderProgram {

	public ThresholdFilter(float threshold) {
		this.uniforms.add(new IntUniform("frame", 0));
		this.uniforms.add(new IntUniform("previous", 1));
		this.uniforms.add(new FloatUniform("threshold", threshold));
	}

	@Override
	protected String fragmentSource() {
		return "threshold.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
