package dk.quanenor.gl.shader;

import dk.quanenor.render.FloatUniform;
import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * Scores every frame pixel as a possible tag centre: a white centre disc, a black ring one tag
 * size out and the white reference ring half a tag size inside the tag radius. brightness is the
 * least contrast between the white and black rings, sensitivity the level between their means at
 * which a sample counts as white, and filter the share of samples that may be on the wrong side.
 */
public final class TagShader extends ShaderProgram {

	private final FloatUniform radius = new FloatUniform("radius", 0);
	private final FloatUniform size = new FloatUniform("size", 0);
	private final FloatUniform brightness = new FloatUniform("brightness", 0);
	private final FloatUniform sensitivity = new FloatUniform("sensitivity", 0);
	private final FloatUniform filter = new FloatUniform("share", 0);

	public TagShader(float radius, float size, float brightness, float sensitivity, float filter) {
		this.uniforms.add(new IntUniform("frame", 0));
		this.uniforms.add(this.radius);
		this.uniforms.add(this.size);
		this.uniforms.add(this.brightness);
		this.uniforms.add(this.sensitivity);
		this.uniforms.add(this.filter);
		setRadius(radius);
		setSize(size);
		setBrightness(brightness);
		setSensitivity(sensitivity);
		setFilter(filter);
	}

	public final void setRadius(float value) {
		this.radius.setValue(value);
	}

	public final void setSize(float value) {
		this.size.setValue(value);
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
		return "tag.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
