/*
 * Saves the tracking configuration and reads it back, using the static image camera, the tracker
 * and the post-processor of the shared TrackingCore singleton. The main test sets non-default
 * values and saves them with saveConfiguration. It then changes everything to other values and
 * reads the file through tracker.readXml, postProcessor.load and camera.readSettings in turn,
 * checking each value, including the limit texture seen through the camera's debug stage. The
 * singleton outlives each test, so the finally block puts back the values that other tests expect.
 * The two smaller tests cover readSettings on a camera entry without a limit texture and
 * readExtraSettings with a path that is not an image.
 */
package dk.quanenor.bullseyelite.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.quanenor.bullseyelite.BullseyeTracker;
import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.domain.OutputType;
import dk.quanenor.bullseyelite.domain.PostProcessor;
import dk.quanenor.bullseyelite.domain.StaticImageSource;
import dk.quanenor.bullseyelite.ui.TaskProgressDialog;
import dk.quanenor.render.RenderException;
import dk.quanenor.xml.XmlReader;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;

/**
 * Saving the configuration and reading it back, as the next start does.
 */
public class ConfigurationTest {

	/** The cameras come with the core. */
	@Before
	public void core() {
		// Only a null path is replaced, so a path set by an earlier test class in the same JVM is
		// kept.
		if (TrackingCore.configPath == null)
			TrackingCore.configPath = "missing-config.xml";
		// Only creates the core; the test that needs frames calls start itself.
		TrackingCore.getInstance();
	}

	/** The limit texture as the camera's debug stage reads it back, once frames show the expected colour. */
	private static int limitTextureColour(Camera camera, int expected) throws Exception {
		camera.getDebugStage().setEnabled(true);
		// -1 can never equal a colour masked to 24 bits, so the loop always reads at least once.
		// It polls up to 100 times, 200 ms apart (about 20 s), and returns the last colour so a
		// failed assert shows it.
		int colour = -1;
		for (int i = 0; i < 100 && colour != expected; i++) {
			Thread.sleep(200);
			try {
				// The mask drops the alpha byte so the result compares with 0xRRGGBB constants; a
				// RenderException, thrown while no image can be read yet, is ignored and the loop
				// tries again.
				colour = camera.getDebugStage().getImage().getRGB(10, 10) & 0xFFFFFF;
			} catch (RenderException e) {
			}
		}
		return colour;
	}

	@Test
	public void savedConfigurationIsReadBack() throws Exception {
		TrackingCore core = TrackingCore.getInstance();
		core.start();
		BullseyeTracker tracker = core.getTracker();
		PostProcessor postProcessor = core.getPostProcessor();
		Camera camera = StaticImageSource.listCameras().get(0);
		try {
			// the limit texture stays as set, not learnt from the camera
			camera.getUndistortPipeline().setEnabled(false);
			postProcessor.setHost("127.0.0.2");
			postProcessor.setPort(4999);
			postProcessor.setOutputType(OutputType.TUIO);
			postProcessor.setHighpassEnabled(true);
			tracker.setRings(2);
			tracker.setFingerRadius(25);
			camera.setRunning(true);
			camera.setFlipped(true);
			camera.getGrid().reset();
			// With the start shifted, point (1, 0) reads back at 0.1; the unshifted default grid
			// gives 0.9 there, as the last test but one asserts.
			camera.getGrid().shiftStart(1, 0);
			camera.requestLimitTexture();
			// Waits for the red texture before saving, so the saved file holds it.
			assertEquals(0xFF0000, limitTextureColour(camera, 0xFF0000));
			File file = new File("saved-config.xml");
			core.saveConfiguration(file, new TaskProgressDialog(null));
			// Turning the texture green after saving means a red texture after reading can only
			// come from the file.
			camera.requestPassthrough();
			assertEquals(0x00FF00, limitTextureColour(camera, 0x00FF00));

			postProcessor.setHost("127.0.0.1");
			postProcessor.setPort(4260);
			postProcessor.setOutputType(OutputType.EVENTBUS);
			postProcessor.setHighpassEnabled(false);
			tracker.setRings(1);
			tracker.setFingerRadius(20);
			camera.setRunning(false);
			camera.setFlipped(false);
			camera.getGrid().reset();
			// pending, as on a camera just made
			camera.requestPassthrough();

			// One reader serves all three loaders, each taking its own part of the file.
			XmlReader reader = new XmlReader(file);
			tracker.readXml(reader);
			postProcessor.load(reader);
			camera.readSettings(reader);
			assertEquals("127.0.0.2", postProcessor.getHost());
			assertEquals(4999, postProcessor.getPort());
			assertEquals(OutputType.TUIO, postProcessor.getOutputType());
			assertTrue(postProcessor.isHighpassEnabled());
			assertEquals(2, tracker.getRings());
			assertEquals(25, tracker.getFingerRadius(), 0);
			assertTrue(camera.getRunning());
			assertTrue(camera.isFlipped());
			assertEquals(0.1, camera.getGrid().getPointAt(1, 0).getNormalizedX(), 1e-6);
			assertEquals("the limit texture is read back", 0xFF0000, limitTextureColour(camera, 0xFF0000));
			// The limit texture is saved as its own image file, whose path the XML stores in the
			// file attribute.
			assertTrue(new File(reader.getString("/bullseye/cameras/camera[@id=\"static\"]/limit_texture/@file")).isFile());
		} finally {
			camera.getDebugStage().setEnabled(false);
			camera.requestPassthrough();
			camera.setRunning(false);
			camera.setFlipped(false);
			camera.getGrid().reset();
			tracker.setRings(1);
			tracker.setFingerRadius(20);
			postProcessor.setHost("127.0.0.1");
			postProcessor.setPort(4260);
			postProcessor.setOutputType(OutputType.EVENTBUS);
		}
	}

	@Test
	public void cameraSettingsWithoutALimitTextureStillLoadTheGrid() throws Exception {
		Camera camera = StaticImageSource.listCameras().get(0);
		File file = new File("no-limit-config.xml");
		// A camera entry with an empty settings path and no grid or limit_texture element.
		try (FileWriter w = new FileWriter(file)) {
			w.write("<bullseye><cameras><camera id=\"static\" enabled=\"false\" flipped=\"false\"><settings path=\"\" /></camera></cameras></bullseye>");
		}
		// Shifted first, so the 0.9 check fails if readSettings leaves the old grid in place.
		camera.getGrid().shiftStart(1, 0);
		camera.readSettings(new XmlReader(file));
		// no grid saved: the default grid, unshifted
		assertEquals(0.9, camera.getGrid().getPointAt(1, 0).getNormalizedX(), 1e-6);
	}

	/** Settings that name a file which is no image leave the static camera on the image it had. */
	@Test
	public void staticImagePathToNoImageKeepsTheImage() throws Exception {
		StaticImageSource camera = StaticImageSource.listCameras().get(0);
		// Processes a frame first, so the width read is that of the image the camera already has.
		camera.process();
		int width = camera.getVideoMode().getWidth();
		File text = new File("no-image.txt").getAbsoluteFile();
		File settings = new File("no-image.xml");
		try (FileWriter w = new FileWriter(text)) {
			w.write("no image");
		}
		try (FileWriter w = new FileWriter(settings)) {
			w.write("<camera><settings path=\"" + text + "\" /></camera>");
		}
		// "/camera" matches the root element written above.
		camera.readExtraSettings(new XmlReader(settings), "/camera");
		camera.process();
		assertEquals(width, camera.getVideoMode().getWidth());
	}
}
