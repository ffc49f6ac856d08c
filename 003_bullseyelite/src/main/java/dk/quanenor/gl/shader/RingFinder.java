package dk.quanenor.gl.shader;

import dk.quanenor.render.BooleanUniform;
import dk.quanenor.render.FloatUniform;
import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * For each candidate: the centre, refined to the centroid of the tag's white centre disc or of the
 * finger blob, as 0..1 of the frame, and for tags the rotation read off the orientation ring,
 * counter-clockwise in radians. Output (x, y, angle, kind).
 */
public final class RingFinder extends ShaderProgram {

	private final FloatUniform tagRadius = new FloatUniform("tagRadius", 0);
	private final FloatUniform tagSize = new FloatUniform("tagSize", 0);
	private final FloatUniform fingerRadius = new FloatUniform("fingerRadius", 0);
	private final BooleanUniform tags = new BooleanUniform("tags", true);
	private final BooleanUniform fingers = new BooleanUniform("fingers", true);

	public RingFinder(float tagRadius, float tagSize, float fingerRadius) {
		this.uniforms.add(new IntUniform("center", 0));
		this.uniforms.add(new IntUniform("frame", 1));
		this.uniforms.add(this.tagRadius);
		this.uniforms.add(this.tagSize);
		this.uniforms.add(this.fingerRadius);
		this.uniforms.add(this.tags);
		this.uniforms.add(this.fingers);
		setTagRadius(tagRadius);
		setTagSize(tagSize);
		setFingerRadius(fingerRadius);
	}

	public final void setTagRadius(float value) {
		this.tagRadius.setValue(value);
	}

	public final void setTagSize(float value) {
		this.tagSize.setValue(value);
	}

	public final void setFingerRadius(float value) {
		this.fingerRadius.setValue(value);
	}

	public final void setMode(EnabledState mode) {
		this.tags.setValue(mode != EnabledState.FINGER_ONLY);
		this.fingers.setValue(mode != EnabledState.TAG_ONLY);
	}

	@Override
	protected String fragmentSource() {
		return "ring.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}
}
