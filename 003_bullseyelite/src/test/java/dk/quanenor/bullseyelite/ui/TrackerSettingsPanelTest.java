/*
 * Checks that each control of the "Configure Tracking" panel writes its value straight into the
 * shared core's BullseyeTracker or PostProcessor, and that save() then puts it in the XML. open()
 * snapshots the core's settings to a file before the panel is built, and restoreSettings() loads
 * them back after each test, so changes stay within one test. The filter test routes the
 * post-processor's output to a loopback UDP socket, feeds it synthetic tag frames with showTag,
 * and uses received() to see whether an event for the tag arrives within a timeout.
 */
package dk.quanenor.bullseyelite.ui;

import static dk.quanenor.bullseyelite.ui.UiTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import dk.quanenor.bullseyelite.BullseyeTracker;
import dk.quanenor.bullseyelite.domain.OutputType;
import dk.quanenor.bullseyelite.domain.PostProcessor;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * "Configure Tracking": each control sets its tracker or post-processor setting at
 * once, and the setting is saved.
 */
public class TrackerSettingsPanelTest {
	/**
	 * The core's tracker and post-processor outlive each test. Only the panel is built anew.
	 */
	private BullseyeTracker tracker;
	private PostProcessor postProcessor;
	private TrackerSettingsPanel panel;

	private File snapshot;

	@Before
	public void open() throws Exception {
		// Taken before any setting changes, so the restore brings back the state the test started
		// from.
		snapshot = snapshot();
		tracker = core().getTracker();
		postProcessor = core().getPostProcessor();
		// Built on the event thread with a null argument, after the snapshot.
		onEdt(() -> panel = new TrackerSettingsPanel(null));
	}

	@After
	public void restoreSettings() throws Exception {
		// Besides the settings, restore resumes processing and clears showTag's paused flag.
		restore(snapshot);
	}

	/**
	 * postActionEvent fires the field's action listeners as pressing Enter would, after the text
	 * is set.
	 */
	private void enter(JTextField field, String text) throws Exception {
		onEdt(() -> {
			field.setText(text);
			field.postActionEvent();
		});
	}

	@Test
	public void trackerSettingsReachTheTrackerAndAreSaved() throws Exception {
		// At open the field shows the tracker's current value.
		assertEquals(String.valueOf(tracker.getTagsetRadius()), panel.tagsetRadiusField.getText());
		// Kept to check that the tag-set fields below build a new tag set.
		Object oldTagSet = tracker.getTagSet();
		onEdt(() -> {
			// Slider-to-setting pairs, as asserted below: tag radius 60 gives 70, finger radius 23
			// gives 25, brightness 40 gives 0.4, and finger sensitivity 70 gives 7.0.
			panel.tagRadiusSlider.setValue(70 - 10);
			panel.tagBrightnessSlider.setValue(40);
			panel.tagSensitivitySlider.setValue(60);
			panel.tagFilterSlider.setValue(20);
			panel.fingerRadiusSlider.setValue(25 - 2);
			panel.fingerBrightnessSlider.setValue(45);
			panel.fingerSensitivitySlider.setValue(70);
			// Set without an action event, yet 2.5 is expected below.
			panel.fingerFilterField.setText("2.5");
			// The clicks toggle the boxes, so the tracker is compared with the boxes' state rather
			// than a fixed value.
			panel.tagEnabledBox.doClick();
			panel.fingerEnabledBox.doClick();
		});
		enter(panel.tagsetRadiusField, "90");
		enter(panel.ringsField, "2");
		enter(panel.segmentSizeField, "30");
		// Gives an 11 by 9 grid over a target space 800 wide.
		enter(panel.targetGridField, "11 x 9 x 800");
		assertEquals(70f, tracker.getTagRadius(), 1e-4);
		assertEquals(0.4f, tracker.getBrightness(), 1e-4);
		assertEquals(0.6f, tracker.getSensitivity(), 1e-4);
		assertEquals(0.2f, tracker.getFilter(), 1e-4);
		assertEquals(25f, tracker.getFingerRadius(), 1e-4);
		assertEquals(0.45f, tracker.getFingerBrightness(), 1e-4);
		assertEquals(7f, tracker.getFingerSensitivity(), 1e-4);
		assertEquals(2.5f, tracker.getFingerFilter(), 1e-4);
		assertEquals(panel.tagEnabledBox.isSelected(), tracker.isTagEnabled());
		assertEquals(panel.fingerEnabledBox.isSelected(), tracker.isFingerEnabled());
		assertEquals(90, tracker.getTagsetRadius());
		assertEquals(2, tracker.getRings());
		assertEquals(30, tracker.getSegmentSize());
		assertNotSame("the id shader gets a new tag set", oldTagSet, tracker.getTagSet());
		assertEquals(800, tracker.getTargetGrid().getTargetSpaceWidth());
		// 640 is 800 / (11 - 1) * (9 - 1): the grid's eight rows at its 80-pixel column spacing.
		assertEquals(640, tracker.getResolution().height);

		String xml = save();
		assertTrue(xml, xml.contains("<tagset radius=\"90\" rings=\"2\" segmentSize=\"30\" />"));
		// The double space is in the expected text, and contains() matches it exactly.
		assertTrue(xml, xml.contains("radius=\"70.0\"  brightness=\"0.4\" sensitivity=\"0.6\" filter=\"0.2\""));
		assertTrue(xml, xml.contains("radius=\"25.0\"  brightness=\"0.45\" sensitivity=\"7.0\" filter=\"2.5\""));
		assertTrue(xml, xml.contains("matrixWidth=\"11\" matrixHeight=\"9\" targetSpaceWidth=\"800\""));

		// Text that is no setting leaves the setting as it was.
		enter(panel.ringsField, "many");
		assertEquals(2, tracker.getRings());
		assertEquals("2", panel.ringsField.getText());
	}

	@Test
	public void filterSettingsChangeTheEventsAndAreSaved() throws Exception {
		// The attack slider counts 60 steps per 1000 ms. For example, an attack of 1000 shows as
		// 60.
		assertEquals(Math.round(postProcessor.getAttack() * 60 / 1000.0), panel.attackSlider.getValue());
		onEdt(() -> {
			// As asserted below, 30 gives a position threshold of 0.03, 4 gives an angle threshold
			// of 0.2, 10 gives 0.01, 6 gives 0.3, and a delete value of 6 gives 100.
			panel.highpassPositionSlider.setValue(30);
			panel.highpassAngleSlider.setValue(4);
			panel.stabilizationPositionSlider.setValue(10);
			panel.stabilizationAngleSlider.setValue(6);
			panel.deleteSlider.setValue(6);
			// setSelected fires no action event, while doClick below does, so both routes are
			// checked.
			panel.highpassBox.setSelected(!postProcessor.isHighpassEnabled());
		});
		assertEquals(0.03, postProcessor.getHighpassPositionThreshold(), 1e-9);
		assertEquals(0.2, postProcessor.getHighpassAngleThreshold(), 1e-9);
		assertEquals(0.01, postProcessor.getStabilizationPositionThreshold(), 1e-9);
		assertEquals(0.3, postProcessor.getStabilizationAngleThreshold(), 1e-9);
		assertEquals(100, postProcessor.getDelete());
		assertEquals(panel.highpassBox.isSelected(), postProcessor.isHighpassEnabled());
		onEdt(() -> panel.highpassBox.doClick());
		assertEquals(panel.highpassBox.isSelected(), postProcessor.isHighpassEnabled());

		// Port 0 gets a free port on loopback, and the post-processor is pointed at it.
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// received() gives up after 300 ms with no datagram.
			receiver.setSoTimeout(300);
			postProcessor.setHost("127.0.0.1");
			postProcessor.setPort(receiver.getLocalPort());
			postProcessor.setOutputType(OutputType.EVENTBUS);
			// A tag seen every 100 ms: it must be seen twice within the appearance window.
			onEdt(() -> {
				panel.whatHappenedBox.setSelected(false);
				panel.attackSlider.setValue(0);
			});
			assertEquals(0, postProcessor.getAttack());
			// Tag 3 every 100 ms for 500 ms, about five frames, with an attack of 0.
			showTag(3, 0.5f, 0.5f, 500, 100);
			assertFalse("no window, never appears", received(receiver, "object3"));
			// Slider value 60 makes the one-second window that the next frames are seen twice
			// within.
			onEdt(() -> panel.attackSlider.setValue(60));
			assertEquals(1000, postProcessor.getAttack());
			showTag(3, 0.5f, 0.5f, 500, 100);
			assertTrue("appears within a one-second window", received(receiver, "object3"));
			// Bypassed, even the no-window sighting is sent.
			onEdt(() -> {
				panel.attackSlider.setValue(0);
				panel.whatHappenedBox.setSelected(true);
			});
			// Checking the box turns the post-processor's what-happened step off.
			assertFalse(postProcessor.isWhatHappenedEnabled());
			showTag(4, 0.5f, 0.5f, 500, 100);
			assertTrue(received(receiver, "object4"));
		}
		String xml = save();
		// delayedDisappearance of 100 comes from the delete slider, and 0.03 from the highpass
		// position slider.
		assertTrue(xml, xml.contains("<whathappened>") && xml.contains("delayedDisappearance=\"100\"") && xml.contains("0.03"));
	}

	/** Whether a datagram holding the text arrives before the receiver falls silent. */
	static boolean received(DatagramSocket receiver, String text) throws Exception {
		// 65536 bytes hold any UDP payload. The one buffer is reused for each packet.
		byte[] buffer = new byte[65536];
		try {
			// Datagrams without the text are skipped. Only the timeout ends the loop with false.
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				receiver.receive(packet);
				// ISO-8859-1 maps each byte to one char, so any payload decodes.
				if (new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1").contains(text))
					return true;
			}
		} catch (SocketTimeoutException e) {
			return false;
		}
	}
}
