package dk.quanenor.bullseyelite.domain.config;

import static dk.quanenor.bullseyelite.TagTestSupport.drawTag;
import static dk.quanenor.bullseyelite.TagTestSupport.reportsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.quanenor.bullseyegenerator.BullseyeFrame;
import dk.quanenor.bullseyegenerator.BullseyeTag;
import dk.quanenor.bullseyegenerator.TagMarker;
import dk.quanenor.bullseyelite.BullseyeTracker;
import dk.quanenor.bullseyelite.domain.StaticImageSource;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.bullseyelite.ui.TaskProgressDialog;
import dk.quanenor.render.RenderException;
import dk.quanenor.xml.XmlReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JButton;

import org.junit.Test;

/**
 * Calibration: a camera that shows the generator's dot grid gets a grid of the same shape.
 */
public class CalibrationTest {

	private static JButton saveDotGridButton(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton)
				for (ActionListener l : ((JButton) child).getActionListeners())
					if (l.getClass().getSimpleName().equals("SaveGridListener"))
						return (JButton) child;
			if (child instanceof Container && saveDotGridButton((Container) child) != null)
				return saveDotGridButton((Container) child);
		}
		return null;
	}

	private static Graphics2D whitePhoto(BufferedImage photo) {
		Graphics2D g = photo.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, photo.getWidth(), photo.getHeight());
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	/** The static camera is given a new image file as its settings name one. */
	private static void show(StaticImageSource camera, BufferedImage photo, String name) throws Exception {
		File file = new File(name).getAbsoluteFile();
		ImageIO.write(photo, "png", file);
		File settings = new File(name + ".xml");
		FileWriter w = new FileWriter(settings);
		w.write("<camera><settings path=\"" + file + "\" /></camera>");
		w.close();
		camera.readExtraSettings(new XmlReader(settings), "/camera");
		// until the texture stage shows it: dark at the first dot of the dot grid, light elsewhere
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			try {
				BufferedImage seen = camera.getTextureStage().getImage();
				int level = (seen.getRGB(seen.getWidth() * 26 / 400, seen.getHeight() * 26 / 240) >> 16) & 0xFF;
				int wanted = (photo.getRGB(26, 26) >> 16) & 0xFF;
				if ((level < 128) == (wanted < 128))
					return;
			} catch (RenderException e) {
			}
		}
		fail("the camera does not show " + name);
	}

	/** The generator's 10 x 5 dot grid as a camera sees it: at 3/4 size, 20 pixels in. */
	static BufferedImage dotGridPhoto() throws Exception {
		BullseyeFrame frame = new BullseyeFrame(new BullseyeTag(82, 1, 39));
		saveDotGridButton(frame.getContentPane()).doClick();
		frame.dispose();
		BufferedImage grid = ImageIO.read(new File("the_grid.png"));
		BufferedImage photo = new BufferedImage(400, 240, BufferedImage.TYPE_3BYTE_BGR);
		whitePhoto(photo).drawImage(grid, 20, 20, grid.getWidth() * 3 / 4, grid.getHeight() * 3 / 4, null);
		return photo;
	}

	/**
	 * Every point has its right and lower neighbours one dot step away (30 of the photo's 400 x 240
	 * pixels, whatever size the capture had) within the tolerance; returns the span of grid positions.
	 */
	static Point linkedSpan(Grid grid, double tolerance) {
		int minX = 0, maxX = 0, minY = 0, maxY = 0;
		for (GridPoint p : grid.getPoints()) {
			minX = Math.min(minX, p.getGridX());
			maxX = Math.max(maxX, p.getGridX());
			minY = Math.min(minY, p.getGridY());
			maxY = Math.max(maxY, p.getGridY());
			if (p.getRight() != null) {
				assertEquals(30 / 400.0, p.getRight().getNormalizedX() - p.getNormalizedX(), tolerance);
				assertEquals(0, p.getRight().getNormalizedY() - p.getNormalizedY(), tolerance);
				assertEquals(p.getGridX() + 1, p.getRight().getGridX());
			}
			if (p.getDown() != null) {
				assertEquals(30 / 240.0, p.getDown().getNormalizedY() - p.getNormalizedY(), tolerance);
				assertEquals(p.getGridY() + 1, p.getDown().getGridY());
			}
		}
		return new Point(maxX - minX + 1, maxY - minY + 1);
	}

	static void assertDotGrid(Grid grid) {
		assertEquals(50, grid.getPoints().size());
		assertEquals(new Point(10, 5), linkedSpan(grid, 0.006));
	}

	@Test
	public void detectorFindsTheDotGrid() throws Exception {
		if (TrackingCore.configPath == null)
			TrackingCore.configPath = "missing-config.xml";
		TrackingCore.getInstance();
		BufferedImage photo = dotGridPhoto();
		GridDetector detector = new GridDetector();
		List<GridPoint> points = detector.findGridPoints(photo, null, 0, 0, new Point2D.Double(0.5, 0.5));
		assertEquals(50, points.size());
		Grid grid = new Grid();
		for (GridPoint p : points)
			grid.addPoint(p);
		detector.buildGrid(grid, null, 0.11f, 1f);
		assertNotNull(grid.findCenterPoint());
		assertDotGrid(grid);
	}

	/**
	 * Calibration on the camera: once its grid is placed with its first dot on the first target
	 * cell (60 frame pixels a cell), a tag the camera shows 20 pixels round at dot (4, 1) is found
	 * there, with the tag radius set to its 40 frame pixels.
	 */
	@Test
	public void calibratedCameraReportsTagsAtTheirTargetPosition() throws Exception {
		if (TrackingCore.configPath == null)
			TrackingCore.configPath = "missing-config.xml";
		TrackingCore core = TrackingCore.getInstance();
		BullseyeTracker tracker = core.getTracker();
		final BlockingQueue<TagMarker> found = reportsOf(tracker, 37);
		TargetGrid previous = tracker.getTargetGrid();
		StaticImageSource camera = StaticImageSource.listCameras().get(0);
		try {
			tracker.setTargetGrid(new TargetGrid(10, 5, 540));
			tracker.setTagRadius(40);
			camera.getUndistortPipeline().setEnabled(false);
			camera.setRunning(true);
			// as the calibration view does while it shows the camera
			camera.getTextureStage().setEnabled(true);
			core.start();
			show(camera, dotGridPhoto(), "calibration-dots.png");
			camera.calibrateAt(new TaskProgressDialog(null), new Point2D.Double(0.5, 0.5));
			Grid grid = camera.getGrid();
			assertDotGrid(grid);
			int minX = 0, minY = 0;
			for (GridPoint p : grid.getPoints()) {
				minX = Math.min(minX, p.getGridX());
				minY = Math.min(minY, p.getGridY());
			}
			grid.shiftStart(-minX, -minY);
			camera.refreshGrid();

			BullseyeTag tag = new BullseyeTag(82, 1, 39);
			BufferedImage photo = new BufferedImage(400, 240, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = whitePhoto(photo);
			double scale = 20.0 / tag.getRadius();
			// dot (4, 1) of the grid as dotGridPhoto places it
			drawTag(g, tag, 37, 20 + (4 * 40 + 7.5) * 0.75, 20 + (1 * 40 + 7.5) * 0.75, scale, scale);
			show(camera, photo, "calibration-tag.png");
			found.clear();
			TagMarker marker = found.poll(60, TimeUnit.SECONDS);
			assertNotNull("the tag was not found", marker);
			assertEquals(4 * 60 / 540.0, marker.getCenter().getX(), 0.03);
			assertEquals(1 - 1 * 60 / 240.0, marker.getCenter().getY(), 0.03);

			// the growing variant starts from that grid and spreads it over the whole camera image
			show(camera, dotGridPhoto(), "calibration-dots.png");
			camera.calibrate(new TaskProgressDialog(null));
			// its points past the dots are predicted, so the steps are looser there
			Point span = linkedSpan(grid, 0.03);
			assertTrue(span.x > 10 && span.y > 5 && grid.getPoints().size() > 50);
		} finally {
			camera.getTextureStage().setEnabled(false);
			camera.setRunning(false);
			camera.getGrid().reset();
			tracker.setTagRadius(56);
			tracker.setTargetGrid(previous);
		}
	}
}
