/*
 * Drives HostConfigPanel's host, port, Apply button and type box against the shared PostProcessor.
 * Tags shown through showTag must reach a receiver on this machine as an OSC bundle, a serialized
 * event or WebSocket JSON, depending on the output type. Each test snapshots the settings first
 * and restores them afterwards, so its changes do not reach other tests. The panel is built and
 * edited on the event thread through onEdt, and the post-processor is checked after each edit.
 */
package dk.quanenor.bullseyelite.ui;

import static dk.quanenor.bullseyelite.ui.UiTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.quanenor.bullseyelite.domain.OutputType;
import dk.quanenor.bullseyelite.domain.PostProcessor;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * "Configure Network": host, port and output type send the tracked tags to a receiver
 * on this machine in the chosen form, and are saved.
 */
public class HostConfigPanelTest {
	private File snapshot;
	private HostConfigPanel panel;
	private PostProcessor postProcessor;

	@Before
	public void open() throws Exception {
		snapshot = snapshot();
		postProcessor = core().getPostProcessor();
		postProcessor.setWhatHappenedBypassed(true);
		onEdt(() -> panel = new HostConfigPanel(null));
		// A new panel shows the post-processor's current values.
		assertEquals(postProcessor.getHost(), panel.hostField.getText());
		assertEquals(String.valueOf(postProcessor.getPort()), panel.portField.getText());
		assertEquals(postProcessor.getOutputType(), panel.typeBox.getSelectedItem());
	}

	@After
	public void restoreSettings() throws Exception {
		restore(snapshot);
	}

	private void target(int port, OutputType type) throws Exception {
		onEdt(() -> {
			panel.hostField.setText("127.0.0.1");
			panel.portField.setText(String.valueOf(port));
			// The asserts below need Apply to store the port, and need a choice in the type box to
			// set the output type without another Apply.
			panel.applyButton.doClick();
			panel.typeBox.setSelectedItem(type);
		});
		assertEquals(port, postProcessor.getPort());
		assertEquals(type, postProcessor.getOutputType());
	}

	@Test
	public void udpOutputsReachTheNewTargetInTheirForm() throws Exception {
		// Port 0 binds a free port on the loopback address; the 500 ms timeout keeps each receive
		// from blocking for long.
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			receiver.setSoTimeout(500);
			target(receiver.getLocalPort(), OutputType.TUIO);
			showTag(5, 0.25f, 0.75f, 300, 16);
			assertTrue("OSC bundle", TrackerSettingsPanelTest.received(receiver, "#bundle"));
			target(receiver.getLocalPort(), OutputType.EVENTBUS);
			showTag(6, 0.25f, 0.75f, 300, 16);
			assertTrue("serialized event", TrackerSettingsPanelTest.received(receiver, "object6"));
		}
		// Saves after the socket has closed, and checks that the XML records the last port and the
		// EVENTBUS type.
		String xml = save();
		assertTrue(xml, xml.contains("port=\"" + postProcessor.getPort() + "\"") && xml.contains("type=\"EVENTBUS\""));
	}

	@Test
	public void websocketOutputSendsJsonToItsClients() throws Exception {
		int port;
		// A port that was free a moment ago is found by opening and closing a server socket on
		// port 0; the WebSocket output then listens there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		target(port, OutputType.WEBSOCKET);
		LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
						messages.add(data.toString());
						// The listener gets no further messages until it requests the next one.
						ws.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		showTag(7, 0.25f, 0.75f, 500, 16);
		String json;
		// Polls until a message holds the alive list for tag 7; five seconds without a message
		// give null, which ends the loop and fails the assert.
		do
			json = messages.poll(5, TimeUnit.SECONDS);
		while (json != null && !json.contains("[\"/tuio/2Dobj\",\"alive\",7]"));
		socket.abort();
		assertTrue("JSON with the tag", json != null);
		assertTrue(save().contains("type=\"WEBSOCKET\""));
	}
}
