/*
 * Wires each output behind a PassThroughFilter standing in for the post-processor node and checks
 * what reaches the wire: TUIO bundles read from UDP datagrams, one Java-serialized event per
 * datagram, and JSON text frames over a raw websocket connection. Each test gets a fresh loopback
 * DatagramSocket on a free port and a UdpClient aimed at it, so outputs attached to that client
 * deliver there. The datagram and bundle helpers turn packets into lists of an address followed by
 * its arguments, and deadline loops read until the expected messages show up among the periodic
 * sends.
 */
package dk.quanenor.tuio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.utility.OSCByteArrayToJavaConverter;

import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.osc.decode.OscDecodeFilter;
import dk.quanenor.filter.osc.tojson.OscToJsonFilter;
import dk.quanenor.filter.passthrough.PassThroughFilter;
import dk.quanenor.filter.positioning.event.position.IdentifiedPosition;
import dk.quanenor.filter.positioning.event.position.Position2D;
import dk.quanenor.net.udp.UdpClient;
import dk.quanenor.net.udp.serial.SerializedUdpClient;
import dk.quanenor.net.websocket.WebSocketModule;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The three outputs, joined as PostProcessor joins them: the post-processor node has one output
 * pin per output type, and its EventForwarder sends each event to the chosen type's pin.
 */
public class OutputsTest {
	private DatagramSocket receiver;
	private UdpClient sender;

	@Before
	public void receive() throws Exception {
		receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// A missing datagram then fails the test with SocketTimeoutException rather than blocking
		// forever.
		receiver.setSoTimeout(5000);
		sender = new UdpClient();
		sender.setTarget(receiver.getLocalPort(), "127.0.0.1");
	}

	@After
	public void close() {
		// Frees the port; the sender is not closed here.
		receiver.close();
	}

	/** The post-processor node with the output attached to its pin. */
	static PassThroughFilter processor(String label, FilterSink output) {
		PassThroughFilter node = new PassThroughFilter();
		// The pin must exist before attachTo names it; sendTo with this label then reaches the
		// output.
		node.addPin(label);
		node.attachTo(label, output);
		return node;
	}

	static TuioServer tuio(long dropDelay, long rateLimit, long slowThreshold) {
		TuioServer server = new TuioServer();
		server.setDropDelay(dropDelay);
		server.setMaxFrequency(rateLimit);
		server.setMinFrequency(slowThreshold);
		// Created disabled so every setting is in place first; each test enables it after
		// attaching. As the tests use them, rateLimit is a minimum spacing of bundles,
		// slowThreshold the interval of full re-sends and dropDelay the idle time before an object
		// is dropped, all in milliseconds.
		server.setEnabled(false);
		return server;
	}

	private byte[] datagram() throws Exception {
		// 65536 bytes exceeds any UDP payload, so nothing is cut short; copyOf trims the buffer to
		// the received length.
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		receiver.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	/** The messages of the next bundle, each as its address followed by its arguments. */
	private List<List<Object>> bundle() throws Exception {
		byte[] bytes = datagram();
		// The cast expects every datagram to be an OSC bundle; a lone message would throw
		// ClassCastException.
		OSCPacket packet = new OSCByteArrayToJavaConverter().convert(bytes, bytes.length);
		List<List<Object>> messages = new ArrayList<List<Object>>();
		for (OSCPacket p : ((OSCBundle) packet).getPackets()) {
			List<Object> m = new ArrayList<Object>();
			m.add(((OSCMessage) p).getAddress());
			m.addAll(Arrays.asList(((OSCMessage) p).getArguments()));
			messages.add(m);
		}
		return messages;
	}

	private static List<Object> find(List<List<Object>> bundle, Object... start) {
		for (List<Object> m : bundle) {
			// Matches on a prefix: "/tuio/2Dobj", "set", 5 matches any set message for session 5,
			// since the boxed Integer arguments compare equal.
			if (m.size() >= start.length && m.subList(0, start.length).equals(Arrays.asList(start))) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void tuioBundlesGoByUdp() throws Exception {
		TuioServer output = tuio(60000L, 10L, 1000L);
		output.attachDefault(sender);
		PassThroughFilter processor = processor("tuio", output);
		output.setEnabled(true);
		processor.sendTo("tuio", new Position2D("object5", 0.25, 0.75, 90, ChangeType.APPEARED));
		processor.sendTo("tuio", new IdentifiedPosition("cursor3", 0.5, 0.125, ChangeType.APPEARED));

		List<Object> object = null, cursor = null;
		List<List<Object>> b = null;
		// Early bundles may hold only one of the two objects, so bundles are read until one
		// carries both set messages, failing after 5 seconds.
		for (long end = System.currentTimeMillis() + 5000; object == null || cursor == null; ) {
			assertTrue("no set messages", System.currentTimeMillis() < end);
			b = bundle();
			// The test expects the digits of "object5" as both session and class id, and those of
			// "cursor3" as the cursor's session id.
			object = find(b, "/tuio/2Dobj", "set", 5, 5);
			cursor = find(b, "/tuio/2Dcur", "set", 3);
		}
		// Coordinates arrive as floats and the 90 degree angle as the float of pi/2 radians; 0.25,
		// 0.75 and 0.125 are exact in binary, so equality holds.
		assertEquals(Arrays.asList("/tuio/2Dobj", "set", 5, 5, 0.25f, 0.75f, (float) (Math.PI / 2)), object.subList(0, 7));
		// The address and "set" followed by ten values.
		assertEquals(12, object.size());
		assertEquals(Arrays.asList("/tuio/2Dcur", "set", 3, 0.5f, 0.125f), cursor.subList(0, 5));
		assertEquals(Arrays.asList("/tuio/2Dobj", "alive", 5), find(b, "/tuio/2Dobj", "alive"));
		assertEquals(Arrays.asList("/tuio/2Dcur", "alive", 3), find(b, "/tuio/2Dcur", "alive"));
		assertNotNull(find(b, "/tuio/2Dobj", "fseq"));
	}

	@Test
	public void tuioRateLimitResendAndTimeout() throws Exception {
		// A 200 ms spacing with 60 second re-send and drop times, so only the rate limit acts
		// during the first phase.
		TuioServer output = tuio(60000L, 200L, 60000L);
		output.attachDefault(sender);
		PassThroughFilter processor = processor("tuio", output);
		output.setEnabled(true);
		processor.sendTo("tuio", new Position2D("object7", 0.5, 0.5, 0, ChangeType.APPEARED));
		long end = System.currentTimeMillis() + 1000;
		// About a second of changes, one every 5 ms, each moving x by 1e-4, far more than the
		// limit lets out as bundles.
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			processor.sendTo("tuio", new Position2D("object7", 0.5 + i * 1e-4, 0.5, 0, ChangeType.CHANGED));
			Thread.sleep(5);
		}
		int bundles = 0;
		// The short timeout drains what is queued: the first 100 ms with no datagram ends the loop
		// through SocketTimeoutException.
		receiver.setSoTimeout(100);
		try {
			for (;;) {
				datagram();
				bundles++;
			}
		} catch (SocketTimeoutException drained) {
			// at most one bundle per 200 ms, and the one sent at start
			assertTrue(bundles + " bundles", bundles >= 3 && bundles <= 7);
		}

		// no more updates: a full re-send every slow threshold
		receiver.setSoTimeout(5000);
		// With input stopped, lowering the re-send interval to 300 ms makes each of the next three
		// bundles expected to repeat the object's set message.
		output.setMinFrequency(300L);
		for (int i = 0; i < 3; i++) {
			assertNotNull(find(bundle(), "/tuio/2Dobj", "set", 7));
		}

		// dropped after the timeout
		output.setDropDelay(200L);
		// Bundles are read until one no longer lists session 7 as alive, failing after 5 seconds.
		for (long until = System.currentTimeMillis() + 5000; find(bundle(), "/tuio/2Dobj", "alive", 7) != null; ) {
			assertTrue("not dropped", System.currentTimeMillis() < until);
		}
	}

	@Test
	public void eventBusSendsOneSerializedEventADatagram() throws Exception {
		SerializedUdpClient output = new SerializedUdpClient();
		output.attachDefault(sender);
		PassThroughFilter processor = processor("eventbus", output);
		Position2D object = new Position2D("object5", 0.25, 0.75, 90, ChangeType.APPEARED);
		IdentifiedPosition cursor = new IdentifiedPosition("cursor3", 0.5, 0.125, ChangeType.CHANGED);
		processor.sendTo("eventbus", object);
		processor.sendTo("eventbus", cursor);
		for (Object sent : new Object[] {object, cursor}) {
			// Each datagram is expected to hold exactly one serialized event, in send order, equal
			// to the one sent.
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(datagram()))) {
				assertEquals(sent, in.readObject());
			}
		}
	}

	@Test
	public void websocketClientsGetJsonFrames() throws Exception {
		// The chain runs TuioServer, OscDecodeFilter, OscToJsonFilter, WebSocketModule, so each
		// TUIO bundle turns into one JSON text frame.
		TuioServer output = tuio(1000L, 33L, 2000L);
		OscDecodeFilter decode = new OscDecodeFilter();
		output.attachDefault(decode);
		OscToJsonFilter json = new OscToJsonFilter();
		decode.attachDefault(json);
		WebSocketModule server = new WebSocketModule();
		json.attachDefault(server);
		int port;
		// Binding port 0 finds a free port; the socket is closed again so the module can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server.setPort(port);
		PassThroughFilter processor = processor("websocket", output);
		output.setEnabled(true);

		try (Socket client = connect(port)) {
			client.setSoTimeout(5000);
			OutputStream out = client.getOutputStream();
			// A hand-written upgrade request; the key's accept value, checked below, is fixed by
			// the handshake hash.
			out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			DataInputStream in = new DataInputStream(client.getInputStream());
			String response = header(in);
			assertTrue(response, response.startsWith("HTTP/1.1 101"));
			// the accept key of RFC 6455's example
			assertTrue(response, response.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));

			processor.sendTo("websocket", new Position2D("object5", 0.25, 0.75, 90, ChangeType.APPEARED));
			String text;
			long end = System.currentTimeMillis() + 5000;
			do {
				assertTrue("no set message", System.currentTimeMillis() < end);
				// Server frames are unmasked, so the second byte is the payload length alone; 0x81
				// sets the final bit with the text opcode.
				assertEquals(0x81, in.readUnsignedByte()); // final text frame
				int length = in.readUnsignedByte();
				// A length byte of 126 means the real length follows as an unsigned 16-bit number.
				if (length == 126) {
					length = in.readUnsignedShort();
				}
				byte[] payload = new byte[length];
				in.readFully(payload);
				text = new String(payload, StandardCharsets.UTF_8);
				// the client may be registered after the first bundle went out: the tag is seen anew each frame
				processor.sendTo("websocket", new Position2D("object5", 0.25, 0.75, 90, ChangeType.CHANGED));
			} while (!text.contains("[\"/tuio/2Dobj\",\"set\""));
			// The frame is expected to list the empty cursor alive message first, then the object
			// alive message for session 5.
			assertTrue(text, text.startsWith("[[\"/tuio/2Dcur\",\"alive\"],[\"/tuio/2Dobj\",\"alive\",5],"));
			// The float of pi/2 prints as 1.5707964.
			assertTrue(text, text.contains("[\"/tuio/2Dobj\",\"set\",5,5,0.25,0.75,1.5707964,"));
		}

		// a plain request, with files not served, is refused
		try (Socket client = connect(port)) {
			// No Upgrade header, so the module is expected to answer 403.
			client.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			client.setSoTimeout(5000);
			assertTrue(header(client.getInputStream()).startsWith("HTTP/1.0 403"));
		}
	}

	private static Socket connect(int port) throws Exception {
		// Up to 51 attempts 100 ms apart, about five seconds, since the module may not be
		// listening yet; the last ConnectException is rethrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static String header(InputStream in) throws Exception {
		StringBuilder text = new StringBuilder();
		// Reads one byte at a time and stops at the blank line, so no frame bytes after the header
		// are consumed; each byte is taken as one character.
		while (text.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			// At end of stream whatever was read so far is returned.
			if (c < 0) {
				break;
			}
			text.append((char) c);
		}
		return text.toString();
	}

	@Test
	public void udpTargetIsChecked() throws Exception {
		UdpClient client = new UdpClient();
		// Expected defaults before any setTarget.
		assertEquals("127.0.0.1", client.getHost());
		assertEquals(4260, client.getPort());
		// Port 0 and 65000 are expected to be refused, while 64999 below is accepted.
		assertThrows(IllegalArgumentException.class, () -> client.setTarget(0, "127.0.0.2"));
		assertThrows(IllegalArgumentException.class, () -> client.setTarget(65000, "127.0.0.2"));
		// A refused target leaves the earlier host and port unchanged.
		assertEquals("127.0.0.1", client.getHost());
		assertEquals(4260, client.getPort());
		client.setTarget(64999, "localhost");
		assertEquals(64999, client.getPort());
		// "localhost" is expected to be stored as its address, 127.0.0.1.
		assertEquals("127.0.0.1", client.getHost());
	}
}
