/*
 * Drives one PostProcessor through its three output types on a single free port and decodes what
 * each sends. EVENTBUS sends Java-serialized objects in UDP datagrams, TUIO sends OSC bundles in
 * UDP datagrams, and WEBSOCKET serves text frames over TCP. The processor is created while port
 * 8080 is held, and only afterwards is it given the loopback host and the free port. The UDP
 * receiver closes before the WebSocket part connects to the same port number.
 */
package dk.quanenor.bullseyelite.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.utility.OSCByteArrayToJavaConverter;

import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.positioning.event.position.Position2D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ObjectInputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The post-processor's three outputs, chosen by output type, on the host and port it is given.
 */
public class PostProcessorOutputsTest {

	@Test
	public void eachOutputTypeReachesItsReceiver() throws Exception {
		int port;
		// The socket is closed at once so that both the UDP receiver and the WebSocket server can
		// bind the port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		PostProcessor processor;
		// its websocket server starts on port 8080 first: when that port is taken, the new port
		// still brings the server up
		ServerSocket busy = null;
		try {
			// Either way, 8080 is held by something while the processor is being created.
			busy = new ServerSocket(8080);
		} catch (BindException taken) {
			// taken already
		}
		try {
			processor = new PostProcessor();
			// This waits while 8080 is still held, before the port changes and busy is closed.
			Thread.sleep(1000);
			processor.setHost("127.0.0.1");
			processor.setPort(port);
		} finally {
			if (busy != null) {
				busy.close();
			}
		}
		// The expected messages carry 5 from "object5" in both of their first two id positions.
		Position2D object = new Position2D("object5", 0.25, 0.75, 90, ChangeType.APPEARED);

		try (DatagramSocket receiver = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
			receiver.setSoTimeout(5000);
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);

			processor.setOutputType(OutputType.EVENTBUS);
			// Each send gets object.duplicate(), and object itself is kept for the equals check
			// below.
			processor.sendTo(processor.getOutputType().getLabel(), object.duplicate());
			receiver.receive(packet);
			// An EVENTBUS datagram decodes back into a Java object equal to the one sent.
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()))) {
				assertEquals(object, in.readObject());
			}

			processor.setOutputType(OutputType.TUIO);
			processor.sendTo(processor.getOutputType().getLabel(), object.duplicate());
			boolean set = false;
			// The deadline is checked on every pass, and receive also throws once five seconds
			// pass with no datagram.
			for (long end = System.currentTimeMillis() + 5000; !set; ) {
				assertTrue("no set message", System.currentTimeMillis() < end);
				receiver.receive(packet);
				OSCPacket bundle = new OSCByteArrayToJavaConverter().convert(packet.getData(), packet.getLength());
				for (OSCPacket p : ((OSCBundle) bundle).getPackets()) {
					OSCMessage m = (OSCMessage) p;
					// an alive message with no objects has one argument only
					set |= m.getAddress().equals("/tuio/2Dobj") && m.getArguments().length >= 2
							&& Arrays.asList(m.getArguments()).subList(0, 2).equals(Arrays.asList("set", 5));
				}
			}
		}

		processor.setOutputType(OutputType.WEBSOCKET);
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.setSoTimeout(5000);
			// This is a minimal RFC 6455 upgrade request. The response header is then read byte by
			// byte up to its blank line and must be 101 Switching Protocols.
			client.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			DataInputStream in = new DataInputStream(client.getInputStream());
			StringBuilder header = new StringBuilder();
			while (header.indexOf("\r\n\r\n") < 0) {
				header.append((char) in.readUnsignedByte());
			}
			assertTrue(header.toString(), header.toString().startsWith("HTTP/1.1 101"));
			processor.sendTo(processor.getOutputType().getLabel(), object.duplicate());
			String text;
			long end = System.currentTimeMillis() + 5000;
			// 0x81 is a final text frame. Server frames are unmasked, so the next byte is the
			// length: under 126 it is used as is, and 126 means two more big-endian bytes. The
			// loop ends when a frame carries x 0.25 and y 0.75.
			do {
				assertTrue("no set message", System.currentTimeMillis() < end);
				assertEquals(0x81, in.readUnsignedByte());
				int length = in.readUnsignedByte();
				byte[] payload = new byte[length == 126 ? in.readUnsignedShort() : length];
				in.readFully(payload);
				text = new String(payload, StandardCharsets.UTF_8);
				// the client may be registered after the first bundle went out: the tag is seen anew each frame
				processor.sendTo(processor.getOutputType().getLabel(), object.duplicate());
			} while (!text.contains("[\"/tuio/2Dobj\",\"set\",5,5,0.25,0.75,"));
		}
	}
}
