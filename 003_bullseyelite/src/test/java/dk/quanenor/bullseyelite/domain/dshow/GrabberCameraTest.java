/*
 * Finds the GrabberCamera in the core's camera list and drives it frame by frame through process
 * and its camera buffer. The setup writes a solid-colour 640 x 480 JPEG to cavigrabber.jpg, starts
 * the core and keeps the camera and its listed video modes in static fields that both tests share.
 * One test switches the camera from RGB to MJPEG and back, checking frame sizes and colour. The
 * other writes the settings, changes the mode and reads the settings back.
 */
package dk.quanenor.bullseyelite.domain.dshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import dk.quanenor.bullseyelite.domain.PixelFormat;
import dk.quanenor.bullseyelite.domain.VideoMode;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DirectShow camera on the stand-in library (stubs/native/cavigrabber.c, built into
 * ./libcache by stubs/build.sh), which sends MJPEG frames from ./cavigrabber.jpg.
 */
public class GrabberCameraTest {

	/**
	 * The camera is set once by listed, used by both tests and stopped by stop.
	 */
	private static GrabberCamera camera;
	private static List<VideoMode> modes = new ArrayList<VideoMode>();

	@BeforeClass
	public static void listed() throws Exception {
		// The colour 200, 100, 50 is checked later in bytes 0 and 2, with a tolerance of 8 for
		// JPEG loss.
		BufferedImage jpeg = new BufferedImage(640, 480, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D graphics = jpeg.createGraphics();
		graphics.setColor(new Color(200, 100, 50));
		graphics.fillRect(0, 0, 640, 480);
		ImageIO.write(jpeg, "jpg", new File("cavigrabber.jpg"));
		// The path is set only if an earlier test has not set it, because the core is a single
		// shared instance.
		if (TrackingCore.configPath == null) {
			TrackingCore.configPath = "bullseye.xml";
		}
		TrackingCore.getInstance().start();
		// If several GrabberCameras are listed, the last one is kept.
		for (Object listed : TrackingCore.getInstance().getCameras()) {
			if (listed instanceof GrabberCamera) {
				camera = (GrabberCamera) listed;
			}
		}
		if (camera == null) {
			fail("no DirectShow camera listed (stubs/build.sh builds ./libcache)");
		}
		// The camera's markers are its video modes. resolutionIsReadBack needs at least two of
		// them.
		for (Object mode : camera.getMarkers()) {
			modes.add((VideoMode) mode);
		}
	}

	@AfterClass
	public static void stop() {
		if (camera != null) {
			camera.setRunning(false);
		}
	}

	@Test(timeout = 60000)
	public void deliversRgbThenMjpegFramesAndRunsAfterRestart() throws Exception {
		VideoMode rgb = mode(PixelFormat.RGB);
		camera.setVideoMode(rgb);
		camera.setRunning(true);
		camera.process();
		ByteBuffer frame = camera.getCameraBuffer().getBuffer();
		// An RGB frame has 3 bytes a pixel; for example 640 x 480 gives 921600.
		assertEquals(rgb.getWidth() * rgb.getHeight() * 3, frame.remaining());

		camera.setVideoMode(mode(PixelFormat.MJPEG));
		// Frames from before the switch may still be pending: wait for the decoded JPEG (RGB).
		do {
			camera.process();
			frame = camera.getCameraBuffer().getBuffer();
		} while (frame.remaining() != 640 * 480 * 3 || Math.abs((frame.get(0) & 0xFF) - 200) > 8 || Math.abs((frame.get(2) & 0xFF) - 50) > 8);

		// The half-second sleep gives frames time to arrive in the restored RGB mode.
		camera.setVideoMode(rgb);
		camera.attachUi(null);
		Thread.sleep(500);
		camera.process();
		ByteBuffer before = camera.getCameraBuffer().getBuffer();
		camera.process();
		// ByteBuffer.equals compares the remaining bytes, so two frames in a row must differ after
		// the mode switches.
		assertFalse(before.equals(camera.getCameraBuffer().getBuffer()));
	}

	@Test(timeout = 60000)
	public void resolutionIsReadBack() throws Exception {
		camera.setRunning(true);
		camera.setVideoMode(modes.get(1));
		File file = new File("dshow-camera.xml");
		XmlWriter writer = new XmlWriter(file);
		writer.writeLine("<bullseye><cameras>");
		camera.writeSettings(writer);
		writer.writeLine("</cameras></bullseye>");
		writer.close();
		// Mode 0 is set before the read, so only the read can bring back mode 1.
		camera.setVideoMode(modes.get(0));
		camera.readSettings(new XmlReader(file));
		assertEquals(modes.get(1), camera.getVideoMode());
		assertEquals(1, camera.getVideoMode().getIndex());
	}

	private static VideoMode mode(PixelFormat format) {
		for (VideoMode mode : modes) {
			if (mode.getPixelFormat() == format) {
				return mode;
			}
		}
		// Thrown when no listed mode has the format, which fails the calling test.
		throw new AssertionError("no " + format + " mode");
	}
}
