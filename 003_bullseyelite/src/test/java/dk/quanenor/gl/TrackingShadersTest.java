package dk.quanenor.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.quanenor.bullseyegenerator.BullseyeTag;
import dk.quanenor.bullseyelite.BullseyeTracker;
import dk.quanenor.bullseyelite.domain.StaticImageSource;
import dk.quanenor.bullseyelite.domain.config.Direction;
import dk.quanenor.bullseyelite.domain.config.Grid;
import dk.quanenor.bullseyelite.domain.config.GridPoint;
import dk.quanenor.bullseyelite.domain.config.TargetGrid;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.xml.XmlReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tracker's detection shaders, through BullseyeTracker's own pipeline: a frame
 * reaches it as the static camera's image through the camera's grid, and getTagBuffer gives the
 * result entries. Angles are counter-clockwise as seen, so a tag that renderTag turns by a
 * (clockwise on screen) is reported at -a.
 */
public class TrackingShadersTest {
	private TrackingCore core;
	private BullseyeTracker tracker;
	private StaticImageSource camera;
	private TargetGrid oldTarget;

	@Before
	public void boot() {
		if (TrackingCore.configPath == null)
			TrackingCore.configPath = "shader-test.xml";
		core = TrackingCore.getInstance();
		core.setProcessing(false);
		tracker = core.getTracker();
		camera = StaticImageSource.listCameras().get(0);
		tracker.setTagRadius(56);
		tracker.setFingerRadius(20);
		// a coarse 11 x 11 target grid over the same 1024 x 1024 frame keeps the camera grids
		// small
		oldTarget = tracker.getTargetGrid();
		tracker.setTargetGrid(new TargetGrid(11, 11, 1024));
	}

	@After
	public void restore() {
		tracker.setRings(1);
		tracker.setSegmentSize(39);
		tracker.setTagEnabled(true);
		tracker.setFingerEnabled(true);
		camera.setRunning(false);
		tracker.setTargetGrid(oldTarget);
		camera.getGrid().reset();
		core.setProcessing(true);
	}

	/** A black camera image of the given size. */
	private static BufferedImage image(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
	}

	/** Draws the tag set's tag, scaled to radius, centred at (x, y), as renderTag turns it. */
	private void drawTag(BufferedImage image, double radius, double x, double y, int id, double angle) {
		BullseyeTag set = tracker.getTagSet();
		double scale = radius / set.getRadius();
		double origo = set.getRadius() + Math.ceil(set.getRingSpacing());
		AffineTransform at = AffineTransform.getTranslateInstance(x - origo * scale, y - origo * scale);
		at.scale(scale, scale);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(set.renderTag(id, angle), at, null);
		g.dispose();
	}

	private static void drawBlob(BufferedImage image, double x, double y, double radius) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fill(new Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius));
		g.dispose();
	}

	/**
	 * Shows the image on the static camera, with a grid that puts camera pixel p at target pixel
	 * scale * p, and returns the tracker's entries as {x, y (target pixels, first row 0), id,
	 * angle}.
	 */
	private List<double[]> track(BufferedImage image, double scale) throws Exception {
		File png = new File("shader-frame.png");
		ImageIO.write(image, "png", png);
		File xml = new File("shader-camera.xml");
		try (FileWriter w = new FileWriter(xml)) {
			w.write("<c><settings path=\"" + png.getAbsolutePath() + "\" /></c>");
		}
		camera.readExtraSettings(new XmlReader(xml), "/c");
		camera.setRunning(true);

		TargetGrid target = tracker.getTargetGrid();
		double spacing = target.getTargetSpaceWidth() / (target.getMatrixWidth() - 1.0);
		GridPoint[][] points = new GridPoint[target.getMatrixWidth()][target.getMatrixHeight()];
		Grid grid = camera.getGrid();
		grid.getPoints().clear();
		for (int x = 0; x < points.length; x++) {
			for (int y = 0; y < points[x].length; y++) {
				points[x][y] = new GridPoint(x * spacing / scale, y * spacing / scale, image.getWidth(), image.getHeight());
				grid.addPoint(points[x][y]);
				if (x > 0) {
					points[x][y].setNeighbour(points[x - 1][y], Direction.LEFT);
					points[x - 1][y].setNeighbour(points[x][y], Direction.RIGHT);
				}
				if (y > 0) {
					points[x][y].setNeighbour(points[x][y - 1], Direction.UP);
					points[x][y - 1].setNeighbour(points[x][y], Direction.DOWN);
				}
			}
		}
		grid.setStart(points[0][0]);
		grid.rebuildIndex();
		camera.refreshGrid();
		return entries();
	}

	/** Runs the camera's first frames (new image, then its filter textures) and reads the entries. */
	private List<double[]> entries() {
		TargetGrid target = tracker.getTargetGrid();
		ByteBuffer buffer = null;
		for (int i = 0; i < 3; i++) {
			tracker.rebuildRenderList();
			tracker.runTrackers();
			buffer = tracker.getTagBuffer();
		}
		List<double[]> entries = new ArrayList<double[]>();
		while (buffer.remaining() >= 16) {
			float id = buffer.getFloat(), y = buffer.getFloat(), x = buffer.getFloat(), angle = buffer.getFloat();
			if (x != 0 || y != 0 || id != 0 || angle != 0)
				entries.add(new double[] {x * target.getTargetSpaceWidth(), y * target.getPixelHeight(), id, angle});
		}
		return entries;
	}

	/** The one entry near (x, y), checked for id and angle (null angle: not checked). */
	private static void assertEntry(List<double[]> entries, double x, double y, int id, Double angle) {
		double[] found = null;
		for (double[] e : entries) {
			if (Math.hypot(e[0] - x, e[1] - y) < 20) {
				assertTrue("one entry at " + x + ", " + y, found == null);
				found = e;
			}
		}
		assertTrue("an entry at " + x + ", " + y, found != null);
		assertTrue("centre " + found[0] + ", " + found[1] + " within 2 px of " + x + ", " + y, Math.hypot(found[0] - x, found[1] - y) <= 2);
		if (id >= 0)
			assertEquals("id at " + x + ", " + y, id, (int) found[2]);
		else
			assertTrue("a finger has a negative id", found[2] < 0);
		if (angle != null) {
			double expected = -angle;
			double off = Math.abs(Math.IEEEremainder(found[3] - expected, 2 * Math.PI));
			assertTrue("angle " + Math.toDegrees(found[3]) + " within 5 degrees of " + Math.toDegrees(expected), off <= Math.toRadians(5));
		}
	}

	private void tagsAreFound(double[][] tags) throws Exception {
		BufferedImage image = image(1024, 1024);
		for (double[] t : tags)
			drawTag(image, tracker.getTagRadius(), t[0], t[1], (int) t[2], t[3]);
		List<double[]> entries = track(image, 1);
		assertEquals("one entry a tag", tags.length, entries.size());
		for (double[] t : tags)
			assertEntry(entries, t[0], t[1], (int) t[2], t[3]);
	}

	@Test
	public void tagsGiveTheirIdCentreAndAngle() throws Exception {
		tagsAreFound(new double[][] {{200.3, 230.7, 5, 0}, {600, 250, 77, 0.7}, {300, 650, 3, 2.5},
				{750, 700, 100, -1.2}, {500.5, 470, 127, 4}});
		// other rings and segment size: another tag set, which the id shader must decode
		tracker.setRings(3);
		tracker.setSegmentSize(30);
		// the size the shaders get: the radius over rings plus 2.5
		assertEquals(56 / 5.5, tracker.getTagSize(), 1e-4);
		tagsAreFound(new double[][] {{250, 250, 1000, 1.3}, {700, 300, 513, 5.5}, {420, 720, 7, 3.1}});
	}

	@Test
	public void aBrightBlobIsAFinger() throws Exception {
		BufferedImage image = image(1024, 1024);
		drawBlob(image, 400.5, 600, tracker.getFingerRadius());
		List<double[]> entries = track(image, 1);
		assertEquals(1, entries.size());
		assertEntry(entries, 400.5, 600, -1, null);
	}

	@Test
	public void emptyFramesAndSwitchedOffKindsGiveNoEntries() throws Exception {
		assertEquals(0, track(image(1024, 1024), 1).size());

		BufferedImage image = image(1024, 1024);
		drawTag(image, tracker.getTagRadius(), 300, 300, 9, 0.3);
		drawBlob(image, 700, 700, tracker.getFingerRadius());
		tracker.setTagEnabled(false);
		List<double[]> entries = track(image, 1);
		assertEquals(1, entries.size());
		assertEntry(entries, 700, 700, -1, null);

		tracker.setTagEnabled(true);
		tracker.setFingerEnabled(false);
		entries = track(image, 1);
		assertEquals(1, entries.size());
		assertEntry(entries, 300, 300, 9, 0.3);
	}

	@Test
	public void aTagNoCameraShowsIsNotReported() throws Exception {
		BufferedImage image = image(1024, 1024);
		drawTag(image, tracker.getTagRadius(), 300, 300, 37, 0);
		assertEquals(1, track(image, 1).size());
		camera.getGrid().shiftStart(20, 0);
		camera.refreshGrid();
		assertEquals(0, entries().size());
		camera.getGrid().shiftStart(-20, 0);
		camera.refreshGrid();
		assertEntry(entries(), 300, 300, 37, 0.0);
	}

	@Test
	public void aCameraTagIsReportedThroughTheGrid() throws Exception {
		// a 512 x 512 camera whose grid spreads it over the 1024 x 1024 target at twice its size
		BufferedImage image = image(512, 512);
		drawTag(image, tracker.getTagRadius() / 2, 150.25, 320, 42, 2);
		List<double[]> entries = track(image, 2);
		assertEquals(1, entries.size());
		assertEntry(entries, 300.5, 640, 42, 2.0);
	}
}
