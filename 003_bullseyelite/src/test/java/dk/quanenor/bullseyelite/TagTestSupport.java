package dk.quanenor.bullseyelite;

import dk.quanenor.bullseyegenerator.BullseyeTag;
import dk.quanenor.bullseyegenerator.TagMarker;
import dk.quanenor.bullseyelite.domain.Bundle;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Tag pictures for camera images, and the tags the tracker reports, for the tests that follow a
 * tag through a camera.
 */
public final class TagTestSupport {

	private TagTestSupport() {
	}

	/**
	 * Draws the tag set's tag (angle 0) cut at its outer ring, centred at (x, y), scaled by sx
	 * across and sy down.
	 */
	public static void drawTag(Graphics2D graphics, BullseyeTag tag, int id, double x, double y, double sx, double sy) {
		Graphics2D g = (Graphics2D) graphics.create();
		double r = tag.getRadius() + tag.getRingSpacing();
		g.translate(x, y);
		g.scale(sx, sy);
		g.clip(new Ellipse2D.Double(-r, -r, 2 * r, 2 * r));
		BufferedImage tagImage = tag.renderTag(id, 0);
		g.drawImage(tagImage, -tagImage.getWidth() / 2, -tagImage.getHeight() / 2, null);
		g.dispose();
	}

	/** Each report of the tag that the tracker gives from now on. */
	public static BlockingQueue<TagMarker> reportsOf(BullseyeTracker tracker, int id) {
		BlockingQueue<TagMarker> found = new LinkedBlockingQueue<TagMarker>();
		tracker.addListener(new TrackerListener() {
			public boolean isActive() {
				return true;
			}

			public void onTrackingEvent(Bundle bundle) {
				if (bundle.getEntries().containsKey(id))
					found.add(bundle.getEntries().get(id));
			}
		});
		return found;
	}
}
