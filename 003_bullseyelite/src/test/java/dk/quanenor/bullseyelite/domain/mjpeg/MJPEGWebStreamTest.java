/*
 * Reads the MJPEGWebStream camera from MjpegServer instances and from hand-written sockets,
 * pulling frames with process and reading them from the camera buffer. The first test configures
 * the camera from XML and waits for a red frame. It then checks that the camera reconnects to a
 * new server on the same port, and finds tag 37 by running the tracker by hand and scanning its
 * tag buffer. The other two tests check that setRunning(false) returns while the server is silent,
 * and that a non-image part does not delay the large frame before it. waitForColour has no
 * deadline of its own, so each test's timeout bounds it.
 */
package dk.quanenor.bullseyelite.domain.mjpeg;

import static dk.quanenor.bullseyelite.TagTestSupport.drawTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dk.quanenor.bullseyegenerator.BullseyeTag;
import dk.quanenor.bullseyelite.BullseyeTracker;
import dk.quanenor.bullseyelite.domain.config.TargetGrid;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.xml.XmlReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import stubs.mjpeg.MjpegServer;

/**
 * The MJPEG network camera reading the stand-in server stubs.mjpeg.MjpegServer.
 */
public class MJPEGWebStreamTest {

	/**
	 * configPath is static on the core, so a path set by an earlier test is kept.
	 */
	@Before
	public void configPath() {
		if (TrackingCore.configPath == null) {
			TrackingCore.configPath = "bullseye.xml";
		}
	}

	@Test(timeout = 60000)
	public void showsTheConfiguredStreamAndReconnects() throws Exception {
		// The socket is closed at once so that MjpegServer can bind the port.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		MjpegServer server = new MjpegServer(port, Collections.singletonList(image("red.png", Color.RED)));
		File config = new File("mjpeg-camera.xml");
		try (PrintWriter out = new PrintWriter(config)) {
			out.println("<bullseye><cameras><camera id=\"mjpegwebstream\" enabled=\"true\" flipped=\"false\">");
			out.println("<settings url=\"http://127.0.0.1:" + port + "/\" /><limit_texture file=\"none.png\" />");
			out.println("</camera></cameras></bullseye>");
		}
		// the core first: its loadCameras registers the camera with the tracker
		BullseyeTracker tracker = TrackingCore.getInstance().getTracker();
		// The first listed camera is the one the config is read into, and its URL must come back
		// unchanged.
		MJPEGWebStream camera = (MJPEGWebStream) MJPEGWebStream.listCameras().iterator().next();
		TargetGrid previous = tracker.getTargetGrid();
		camera.readSettings(new XmlReader(config));
		assertEquals("http://127.0.0.1:" + port + "/", camera.getUrl());
		try {
			waitForColour(camera, Color.RED);
			// The served images are 160 x 120, so the video mode follows the stream's frame size.
			assertEquals(160, camera.getVideoMode().getWidth());
			// The new server on the same port serves blue, so blue can only arrive if the camera
			// connects again.
			server.close();
			server = new MjpegServer(port, Collections.singletonList(image("blue.png", Color.BLUE)));
			waitForColour(camera, Color.BLUE);

			// tag 37 at the tracker's tag radius in the middle of a 640 x 640 frame: the default
			// camera grid puts the middle 512 pixels on a 2 x 2 target grid of 512
			tracker.setTargetGrid(new TargetGrid(2, 2, 512));
			BullseyeTag tag = tracker.getTagSet();
			BufferedImage image = new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 640, 640);
			// The same scale on both axes keeps the tag round at the tracker's radius.
			double scale = tracker.getTagRadius() / tag.getRadius();
			drawTag(g, tag, 37, 320, 320, scale, scale);
			ImageIO.write(image, "png", new File("mjpeg-tag.png"));
			server.close();
			server = new MjpegServer(port, Collections.singletonList(new File("mjpeg-tag.png")));
			float[] found = null;
			while (found == null) {
				// Rebuilding the render list, running the trackers and scanning the tag buffer
				// repeats until an entry with id 37 appears. Only the 60-second test timeout
				// bounds this loop.
				tracker.rebuildRenderList();
				tracker.runTrackers();
				ByteBuffer entries = tracker.getTagBuffer();
				// Each entry is four floats, 16 bytes. A null buffer or a partial entry ends the
				// scan for this pass.
				while (entries != null && entries.remaining() >= 16) {
					float[] e = {entries.getFloat(), entries.getFloat(), entries.getFloat(), entries.getFloat()};
					if (e[0] == 37)
						found = e;
				}
			}
			// id, y, x, angle
			assertEquals(0.5, found[1], 0.03);
			// A centre of 320 in 640 maps to the middle, 0.5 on both axes.
			assertEquals(0.5, found[2], 0.03);
		} finally {
			tracker.setTargetGrid(previous);
			// The grid is restored and the camera reset so that later tests see neither.
			camera.reset();
			server.close();
		}
	}

	/** Stopping returns while the server keeps the connection open and sends nothing. */
	@Test(timeout = 60000)
	public void stopsWhileTheServerSendsNothing() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			MJPEGWebStream camera = new MJPEGWebStream();
			camera.setUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
			camera.setRunning(true);
			try (Socket client = silent.accept()) {
				// Only a status line and a blank line are sent, then nothing, while the connection
				// stays open.
				client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes("US-ASCII"));
				// The stop runs on its own thread, so a blocked stop shows as a thread still alive
				// after 20 seconds.
				Thread stop = new Thread(() -> camera.setRunning(false));
				stop.start();
				stop.join(20000);
				assertFalse("the stop still waits for the reader", stop.isAlive());
			}
		}
	}

	/** A part that is no image, sent right after a large frame, does not hold that frame back. */
	@Test(timeout = 30000)
	public void aBadPartDoesNotHoldBackTheFrameBeforeIt() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 2000 x 1500 frame decodes to 2000 * 1500 * 3 = 9,000,000 RGB bytes.
		ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_3BYTE_BGR), "jpg", jpeg);
		try (ServerSocket server = new ServerSocket(0)) {
			MJPEGWebStream camera = new MJPEGWebStream();
			camera.setUrl("http://127.0.0.1:" + server.getLocalPort() + "/");
			camera.setRunning(true);
			try (Socket client = server.accept()) {
				OutputStream out = client.getOutputStream();
				// After the HTTP header, each part is a Content-Length header, a blank line and
				// that many bytes. The second part is the 4 bytes "bad!".
				out.write(("HTTP/1.0 200 OK\r\n\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes("US-ASCII"));
				jpeg.writeTo(out);
				out.write("\r\nContent-Length: 4\r\n\r\nbad!\r\n".getBytes("US-ASCII"));
				// A single process call must already deliver the large frame.
				camera.process();
				assertEquals(2000 * 1500 * 3, camera.getCameraBuffer().getBuffer().remaining());
			} finally {
				camera.reset();
			}
		}
	}

	/**
	 * The image is written as a 160 x 120 solid PNG in the working directory for MjpegServer to
	 * serve.
	 */
	private static File image(String name, Color colour) throws Exception {
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(colour);
		graphics.fillRect(0, 0, 160, 120);
		File file = new File(name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/**
	 * Processes frames until one of the colour (decoded as RGB bytes) reaches the camera's texture.
	 */
	private static void waitForColour(MJPEGWebStream camera, Color colour) {
		// A frame counts when it is 160 * 120 * 3 = 57600 bytes and its first pixel's red and blue
		// are within 8 of the colour.
		ByteBuffer frame;
		do {
			camera.process();
			frame = camera.getCameraBuffer().getBuffer();
		} while (frame.remaining() != 160 * 120 * 3 || Math.abs((frame.get(0) & 0xFF) - colour.getRed()) > 8
				|| Math.abs((frame.get(2) & 0xFF) - colour.getBlue()) > 8);
	}
}
