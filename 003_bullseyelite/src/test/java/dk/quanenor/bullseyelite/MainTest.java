/*
 * Runs the tracker's Main class in child JVMs and checks what they print and send. Each child uses
 * this JVM's java executable and classpath, with stdout and stderr merged into a log file. run
 * waits for a child to exit with status 0 and returns its log. The headless test starts a child
 * with start, listens on a UDP socket whose port it writes into the child's config, and destroys
 * the child at the end. This class's own main is the child for the shutdown test.
 */
package dk.quanenor.bullseyelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.utility.OSCByteArrayToJavaConverter;

import dk.quanenor.bullseyegenerator.BullseyeTag;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The tracker program as its user runs it, each run in its own process.
 */
public class MainTest {

	/** The shutdown job: the program's exit path, run in a child process by shutdownStopsTheCoreThenExits. */
	public static void main(String[] args) {
		// The path is set before the first getInstance call, so the core built here reads it.
		TrackingCore.configPath = "missing-config.xml";
		TrackingCore.getInstance().start();
		// The shutdown test expects this call to print the core's line before the tracker's final
		// line.
		TrackingCore.getInstance().shutdown();
	}

	/**
	 * The first four slots hold the java executable, -cp, the classpath and the main class; args
	 * are copied in after them.
	 */
	private static Process start(File log, String main, String... args) throws IOException {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = main;
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
	}

	/**
	 * The log goes into the working directory, and the child may take up to 60 seconds.
	 */
	private static String run(String main, String... args) throws Exception {
		File log = File.createTempFile("main", ".log", new File("."));
		Process process = start(log, main, args);
		assertTrue("still running", process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		return new String(Files.readAllBytes(log.toPath()));
	}

	@Test
	public void helpAndAMissingConfigPathPrintTheUsage() throws Exception {
		assertTrue(run(Main.class.getName(), "--help").contains("Usage: java -jar ./bullseye.jar [--headless] [--config <path>]"));
		String out = run(Main.class.getName(), "--headless", "--config");
		assertTrue(out.contains("Expected a configuration path after --config"));
		assertTrue(out.contains("Usage:"));
	}

	@Test
	public void shutdownStopsTheCoreThenExits() throws Exception {
		String out = run(MainTest.class.getName());
		// indexOf gives -1 for a missing line, so this check alone would pass if only the core
		// line were missing; the next assertion requires that line to be present.
		assertTrue(out, out.indexOf("Core thread is down") < out.indexOf("Tracker is down, nothing left to do"));
		assertTrue(out, out.indexOf("Core thread is down") > 0);
	}

	/**
	 * A still image with tag 37 in its middle: the default camera grid shows the middle 80% of
	 * the camera on a 2 x 2 target grid of 512 pixels, where the tag has the tracker's 56 pixel
	 * radius. It must come out as TUIO at the middle of the frame, at the configured host and port.
	 */
	@Test
	public void headlessRunSendsTheTagsOfItsCameraToTheConfiguredOutput() throws Exception {
		BullseyeTag tag = new BullseyeTag(82, 1, 39);
		// The frame is 640 pixels wide, so its middle 80% runs from 64 to 576. The centre, 320,
		// lands at (320 - 64) / 512 = 0.5 in both axes.
		BufferedImage image = new BufferedImage(640, 640, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 640, 640);
		TagTestSupport.drawTag(g, tag, 37, 320, 320, 56.0 / 82.0, 56.0 / 82.0);
		// Absolute, because the path is written verbatim into the child's config.
		File imageFile = new File("headless-tag.png").getAbsoluteFile();
		ImageIO.write(image, "png", imageFile);

		// Port 0 gives a free port on loopback, and that port becomes the sender port in the
		// config.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		File config = new File("headless.xml");
		FileWriter w = new FileWriter(config);
		w.write("<bullseye><tracker><target_grid matrixWidth=\"2\" matrixHeight=\"2\" targetSpaceWidth=\"512\" /></tracker>"
				+ "<post_processor><sender ip=\"127.0.0.1\" port=\"" + socket.getLocalPort() + "\" /><output type=\"TUIO\" />"
				+ "<stabalization><filter enabled=\"true\" /></stabalization></post_processor>"
				+ "<cameras><camera id=\"static\" enabled=\"true\" flipped=\"false\"><settings path=\"" + imageFile + "\" />"
				+ "<limit_texture file=\"no-limit.png\" /></camera></cameras></bullseye>");
		w.close();

		Process process = start(new File("headless.log"), Main.class.getName(), "--headless", "--config", "headless.xml");
		try {
			// The one-second timeout lets the loop check the child between datagrams until the
			// 90-second deadline.
			socket.setSoTimeout(1000);
			long end = System.currentTimeMillis() + 90000;
			OSCMessage set = null;
			while (set == null && System.currentTimeMillis() < end) {
				DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					assertTrue("the headless run ended", process.isAlive());
					continue;
				}
				OSCPacket osc = new OSCByteArrayToJavaConverter().convert(packet.getData(), packet.getLength());
				// A datagram holds either a bundle or a single message. Each /tuio/2Dobj set
				// message found replaces the previous one.
				for (OSCPacket p : osc instanceof OSCBundle ? ((OSCBundle) osc).getPackets() : new OSCPacket[] {osc}) {
					OSCMessage m = (OSCMessage) p;
					if (m.getAddress().equals("/tuio/2Dobj") && "set".equals(m.getArguments()[0]))
						set = m;
				}
			}
			assertTrue("no tag came out", set != null);
			Object[] args = set.getArguments();
			// In a TUIO 2Dobj set message the arguments are "set", session id, class id, x and y,
			// so the class id is the tag id.
			assertEquals(37, ((Number) args[2]).intValue());
			assertEquals(0.5, ((Number) args[3]).doubleValue(), 0.03);
			assertEquals(0.5, ((Number) args[4]).doubleValue(), 0.03);
			assertTrue("a headless run keeps running", process.isAlive());
		} finally {
			process.destroy();
			socket.close();
		}
	}
}
