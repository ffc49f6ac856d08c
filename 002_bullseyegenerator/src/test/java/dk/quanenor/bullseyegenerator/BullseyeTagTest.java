package dk.quanenor.bullseyegenerator;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class BullseyeTagTest {

	/**
	 * Reads the id of a tag drawn with its top-left corner at (x0, y0) and turned by angle
	 * degrees: one bit at each sample point, white = 1, first point most significant.
	 */
	static long decode(BullseyeTag tag, BufferedImage image, int x0, int y0, double angle) {
		int origo = tag.getRadius() + (int) Math.ceil(tag.getRingSpacing());
		long id = 0;
		for (Object o : tag.getSamplePoints()) {
			Point2D.Double p = (Point2D.Double) o;
			double a = p.x - Math.toRadians(angle), r = p.y * tag.getRadius();
			int rgb = image.getRGB(x0 + origo + (int) Math.round(r * Math.cos(a)), y0 + origo - (int) Math.round(r * Math.sin(a)));
			id = id * 2 + (((rgb >> 16) & 0xff) > 127 ? 1 : 0);
		}
		return id;
	}

	@Test
	public void renderedTagReadsBackItsId() {
		int[][] types = {{82, 1, 39}, {90, 2, 30}, {150, 3, 20}};
		for (int[] t : types) {
			BullseyeTag tag = new BullseyeTag(t[0], t[1], t[2]);
			int capacity = tag.capacity();
			for (int id : new int[] {0, 1, 42, capacity / 3, capacity - 1})
				for (double angle : new double[] {0, 30, 137, 270})
					assertEquals(tag.getTagId() + " at " + angle, id, decode(tag, tag.renderTag(id, Math.toRadians(angle)), 0, 0, angle));
		}
	}
}
