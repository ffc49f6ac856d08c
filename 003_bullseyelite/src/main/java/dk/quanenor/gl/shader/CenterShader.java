package dk.quanenor.gl.shader;

import dk.quanenor.render.BooleanUniform;
import dk.quanenor.render.FloatUniform;
import dk.quanenor.render.IntUniform;
import dk.quanenor.render.ShaderProgram;

/**
 * Point-grid pass: one point a tile, whose geometry shader gathers the marked candidates of the
 * tile into row t of the output, up to depth of them (x, y in pixels, score, kind: 1 tag, -1
 * finger), and zeroes the rest of the row.
 */
public final class CenterShader extends ShaderProgram {

	private final FloatUniform tileCount = new FloatUniform("tileCount", 0);
	private final BooleanUniform tags = new BooleanUniform("tags", true);
	private final BooleanUniform fingers = new BooleanUniform("fingers", true);

	public CenterShader(int tileWidth, int tileHeight, int depth, int tileCount) {
		this.uniforms.add(new IntUniform("ring", 0));
		this.uniforms.add(new IntUniform("tileWidth", tileWidth));
		this.uniforms.add(new IntUniform("tileHeight", tileHeight));
		this.uniforms.add(new IntUniform("depth", depth));
		this.uniforms.add(this.tileCount);
		this.uniforms.add(this.tags);
		this.uniforms.add(this.fingers);
		setTileCount(tileCount);
	}

	public final void setTileCount(int count) {
		this.tileCount.setValue(count);
	}

	public final void setMode(EnabledState mode) {
		this.tags.setValue(mode != EnabledState.FINGER_ONLY);
		this.fingers.setValue(mode != EnabledState.TAG_ONLY);
	}

	/**
	 * 3: the pass draws its own point grid.
	 */
	@Override
	public int getPassType() {
		return 3;
	}

	@Override
	protected String fragmentSource() {
		return "center.frag";
	}

	@Override
	protected String geometrySource() {
		return "center.geom";
	}
}
