package dk.quanenor.bullseyelite.domain.mjpeg;

import static org.junit.Assert.assertEquals;

import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.xml.XmlReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;

import stubs.mjpeg.MjpegServer;

/**
 * The MJPEG network camera reading the stand-in server stubs.mjpeg.MjpegServer.
 */
public class MJPEGWebStreamTest {

	@Test(timeout = 60000)
	public void showsTheConfiguredStreamAndReconnects() throws Exception {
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
		if (TrackingCore.configPath == null) {
			TrackingCore.configPath = "bullseye.xml";
		}
		MJPEGWebStream camera = (MJPEGWebStream) MJPEGWebStream.uploadGridBuffer().iterator().next();
		TrackingCore.getInstance();
		camera.readSettings(new XmlReader(config));
		assertEquals("http://127.0.0.1:" + port + "/", camera.fillRed());
		try {
			waitForColour(camera, Color.RED);
			assertEquals(160, camera.getVideoMode().getWidth());
			server.close();
			server = new MjpegServer(port, Collections.singletonList(image("blue.png", Color.BLUE)));
			waitForColour(camera, Color.BLUE);
		} finally {
			camera.reset();
			server.close();
		}
	}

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
		ByteBuffer frame;
		do {
			camera.process();
			frame = camera.getCameraBuffer().getBuffer();
		} while (frame.remaining() != 160 * 120 * 3 || Math.abs((frame.get(0) & 0xFF) - colour.getRed()) > 8
				|| Math.abs((frame.get(2) & 0xFF) - colour.getBlue()) > 8);
	}
}
