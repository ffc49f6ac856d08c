package dk.quanenor.gl.shader;

import dk.quanenor.render.FloatUniform;
import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;
import dk.quanenor.render.Uniform;

import java.awt.geom.Point2D;
import java.util.List;

import com.jogamp.opengl.GL2;

/**
 * Checks each tag candidate against the tag's rings and decodes its id from the bit sample points
 * of the tag set (BullseyeTag.getSamplePoints: angle in radians, radius as a share of the tag
 * radius, most significant bit first). Output (id, 1) for a tag, (-1, 1) for a finger, 0 when
 * rejected.
 */
public final class CircleFinder extends ShaderProgram {

	/**
	 * The most bits the shader reads (the size of its sample point array).
	 */
	private static final int MAX_BITS = 64;

	private final FloatUniform tagRadius = new FloatUniform("tagRadius", 0);
	private final FloatUniform tagSize = new FloatUniform("tagSize", 0);
	private final SamplePoints samplePoints = new SamplePoints();

	public CircleFinder(float tagRadius, float tagSize, List samplePoints) {
		this.uniforms.add(new IntUniform("center", 0));
		this.uniforms.add(new IntUniform("rotation", 1));
		this.uniforms.add(new IntUniform("frame", 2));
		this.uniforms.add(this.tagRadius);
		this.uniforms.add(this.tagSize);
		this.uniforms.add(this.samplePoints);
		setTagRadius(tagRadius);
		setTagSize(tagSize);
		setSamplePoints(samplePoints);
	}

	public final void setTagRadius(float value) {
		this.tagRadius.setValue(value);
	}

	public final void setTagSize(float value) {
		this.tagSize.setValue(value);
	}

	public final void setSamplePoints(List points) {
		this.samplePoints.setPoints(points);
	}

	@Override
	protected String fragmentSource() {
		return "circle.frag";
	}

	@Override
	protected String geometrySource() {
		return null;
	}

	/**
	 * The uniforms bitCount and bits[] (angle, radius share) from a list of points.
	 */
	private static final class SamplePoints extends Uniform {

		private float[] values = new float[0];

		SamplePoints() {
			super("bits");
		}

		final void setPoints(List points) {
			float[] data = new float[2 * Math.min(points.size(), MAX_BITS)];
			for (int i = 0; i < data.length; i += 2) {
				Point2D point = (Point2D) points.get(i / 2);
				data[i] = (float) point.getX();
				data[i + 1] = (float) point.getY();
			}
			this.values = data;
		}

		@Override
		public final void apply(GL2 gl) {
			// bind has made the program current before it updates the uniforms.
			int[] program = new int[1];
			gl.glGetIntegerv(GL2.GL_CURRENT_PROGRAM, program, 0);
			gl.glUniform1i(gl.glGetUniformLocation(program[0], "bitCount"), values.length / 2);
			if (values.length > 0) {
				gl.glUniform2fv(this.location, values.length / 2, values, 0);
			}
		}

		@Override
		public final Object computeValue() {
			return this.values;
		}
	}
}
