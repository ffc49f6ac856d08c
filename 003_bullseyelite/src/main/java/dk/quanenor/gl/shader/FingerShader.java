package dk.quanenor.gl.shader;

import dk.quanenor.render.FloatUniform;
import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * Scores every frame pixel as the centre of a bright round blob of the finger radius: the blob is
 * bright out to radius - sensitivity pixels and dark from radius + sensitivity pixels on, by at
 * least brightness. filter is the radius in pixels over which the centre samples are averaged.
 */
public final class FingerShader extends ShaderProgram {

	private final FloatUniform radius = new FloatUniform("radius", 0);
	private final FloatUniform brightness = new FloatUniform("brightness", 0);
	private final FloatUniform sensitivity = new FloatUniform("sensitivity", 0);
	private final FloatUniform filter = new FloatUniform("smoothing", 0);

	public FingerShader(float radius, float brightness, float sensitivity, float filter) {
		this.uniforms.add(new IntUniform("frame", 0));
		this.uniforms.add(this.radius);
		this.uniforms.add(this.brightness);
		this.uniforms.add(this.sensitivity);
		this.uniforms.add(this.filter);
		setRadius(radius);
		setBrightness(brightness);
		setSensitivity(sensitivity);
		setFilter(filter);
	}

	public final void setRadius(float value) {
		this.radius.setValue(value);
	}

	public final void setBrightness(float value) {
		this.brightness.setValue(value);
	}

	public final void setSensitivity(float value) {
		this.sensitivity.setValue(value);
	}

	public final void setFilter(float value) {
		this.filter.setValue(value);
	}

	@Override
	protected String fragmentSource() {
		return "finger.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
