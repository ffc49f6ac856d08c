package dk.quanenor.gl.filters;

import java.awt.Color;

/**
 * A background colour, as the read-back image of an Extractor is drawn over it.
 */
public final class ClearColorSpec {

	private final float red, green, blue, alpha;

	public ClearColorSpec(ColorFormat format, float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	public final Color toColor() {
		return new Color(red, green, blue, alpha);
	}
}
