/*
 * Starts the tracker program once for the whole class, as its user would, by running Main on its
 * own thread against the test configuration, and then drives its windows through components found
 * by type and text. start() fills the static fields while it watches the splash and status line,
 * and every test reads them afterwards. The tests share that one program, so a test that changes a
 * window puts it back, as the video and debug tests do. Exit and close both end the program, so
 * each runs in a child JVM through this class's own main.
 */
package dk.quanenor.bullseyelite.ui;

import static dk.quanenor.bullseyelite.ui.UiTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.quanenor.bullseyelite.BullsEyeFrame;
import dk.quanenor.bullseyelite.Main;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.bullseyelite.ui.preview.TrackingView;
import dk.quanenor.bullseyelite.ui.preview.ViewSettings;
import dk.quanenor.bullseyelite.ui.splash.SplashForm;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tracker's window, started as its user starts it: Main without --headless, under Xvfb.
 */
public class MainWindowTest {
	/**
	 * The main window found by start(); the tests share it.
	 */
	private static MainUIFrame frame;
	private static ControlPanel controls;
	/**
	 * Set on any poll that finds the splash showing.
	 */
	private static boolean splashSeen;
	/**
	 * The highest splash progress value seen over all polls. A value above zero shows the bar
	 * moved.
	 */
	private static int splashProgress;
	/**
	 * Keeps the first-seen order and drops repeats, so the assertion message lists the status
	 * texts in the order they appeared.
	 */
	private static final Set<String> statusSeen = new LinkedHashSet<>();

	@BeforeClass
	public static void start() throws Exception {
		// Removes a file left at CONFIG by an earlier run before Main is pointed at it.
		new File(CONFIG).delete();
		// a main window left by an earlier test of this JVM is not the one started here
		onEdt(() -> { for (Window w : Window.getWindows()) if (w instanceof MainUIFrame) w.dispose(); });
		// Main runs apart from the test thread so that the window can be polled while it boots.
		// The join after the wait means start() returns only once Main.main has returned too.
		Thread main = new Thread(() -> Main.main(new String[] { "--config", CONFIG }));
		main.start();
		// Watches the start as the user sees it, until the status line reports on tracking.
		waitFor("the tracking status", 60000, () -> {
			// Each poll, every 20 ms, samples the splash while it shows, then looks for the main
			// window.
			SplashForm splash = window(SplashForm.class);
			if (splash != null) {
				splashSeen = true;
				for (JProgressBar bar : find(splash, JProgressBar.class))
					splashProgress = Math.max(splashProgress, bar.getValue());
			}
			frame = window(MainUIFrame.class);
			if (frame == null)
				return false;
			controls = controls(frame);
			// Each poll records the status text, even one that does not end the wait.
			statusSeen.add(controls.statusLabel.getText());
			// Ends the wait on "Tracking: " followed by anything, or exactly "Not tracking". A
			// text such as "Booting tracker..." keeps it polling.
			return controls.statusLabel.getText().matches("Tracking: .*|Not tracking");
		});
		main.join();
	}

	@Test
	public void startShowsSplashThenMainWindowWithStatus() throws Exception {
		assertTrue("splash shown", splashSeen);
		assertTrue("splash progress bar moves", splashProgress > 0);
		// The splash may still be closing when start() returns, so this waits up to 5 s rather
		// than asserting at once.
		waitFor("the splash to close", 5000, () -> window(SplashForm.class) == null);
		assertEquals("BullsEye Tracker", frame.getTitle());
		assertTrue(controls.isShowing());
		assertTrue(statusSeen.toString(), statusSeen.contains("Booting tracker..."));
	}

	@Test
	public void showVideoTogglesTheTrackingView() throws Exception {
		// The click opens the view, which ViewSettings then reports as current. The second click
		// below closes it again for later tests.
		onEdt(() -> controls.showVideoButton.doClick());
		TrackingView view = (TrackingView) ViewSettings.getCurrent();
		assertTrue(view.isShowing());
		JLabel label = find(view, JLabel.class).get(0);
		// The label's icon stays null until the first combined frame arrives.
		waitFor("a combined frame", 20000, () -> label.getIcon() != null);
		// A tag in the tracker's results is drawn on the frame (its ring in green).
		showTag(9, 0.5f, 0.5f, 1500, 50);
		BufferedImage shown = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
		// Resumes the tracker that showTag paused.
		core().setProcessing(true);
		boolean ring = false;
		// The tag sits at y 0.5, so the middle row crosses its ring. Pixels are compared exactly
		// to the ring colour's RGB.
		for (int x = 0; x < shown.getWidth(); x++)
			ring |= shown.getRGB(x, shown.getHeight() / 2) == new Color(0.3f, 1.0f, 0.6f).getRGB();
		assertTrue("tag ring drawn", ring);
		onEdt(() -> controls.showVideoButton.doClick());
		assertNull(ViewSettings.getCurrent());
		assertFalse(view.isShowing());
	}

	@Test
	public void saveConfigurationWritesTheConfigFileWithProgress() throws Exception {
		// The core's own save path. Deleting it first lets the wait tell a new file from an old
		// one.
		File config = new File(TrackingCore.configPath);
		config.delete();
		onEdt(() -> controls.saveButton.doClick());
		// Waits for the closing tag so that a file still being written is not read; read gives ""
		// while the file cannot be read.
		waitFor("the configuration file", 20000, () -> config.isFile() && read(config).contains("</bullseye>"));
		String xml = read(config);
		assertTrue(xml, xml.contains("<tracker>") && xml.contains("<post_processor>"));
		boolean dialog = false;
		// Window.getWindows also lists windows already closed, so this finds the dialog even if it
		// has gone by now.
		for (Window w : Window.getWindows())
			dialog |= w instanceof TaskProgressDialog;
		assertTrue("progress dialog made", dialog);
		// window() counts only a showing dialog.
		waitFor("the progress dialog to close", 5000, () -> window(TaskProgressDialog.class) == null);
	}

	@Test
	public void hideInTrayAndShowFromTheTrayIcon() throws Exception {
		onEdt(() -> button(controls, "Hide in Tray").doClick());
		assertFalse(frame.isVisible());
		// Calls the tray handler with a null event, as a click on the tray icon would reach it.
		onEdt(() -> new TrayIconHandler(frame).actionPerformed(null));
		assertTrue(frame.isVisible());
	}

	@Test
	public void versionLabelOpensTheDebugWindowWhichShowsAndSavesAPass() throws Exception {
		// The version label is the one whose text starts with "BullsEye Tracker ".
		JLabel version = find(controls, JLabel.class).stream().filter(l -> l.getText().startsWith("BullsEye Tracker ")).findFirst().get();
		// A single MOUSE_CLICKED with click count 1 is dispatched straight to the label, as a real
		// click would be.
		onEdt(() -> version.dispatchEvent(new MouseEvent(version, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		waitFor("the debug window", 5000, () -> window(BullsEyeFrame.class) != null);
		BullsEyeFrame debug = window(BullsEyeFrame.class);
		JComboBox<?> passes = find(debug, JComboBox.class).get(0);
		assertTrue(passes.getItemCount() > 1);
		onEdt(() -> {
			// The loop does not stop at a match, so the last pass whose text contains "Combined"
			// ends up selected.
			for (int i = 0; i < passes.getItemCount(); i++)
				if (passes.getItemAt(i).toString().contains("Combined"))
					passes.setSelectedIndex(i);
		});
		// The pass image is the label placed directly in a JViewport.
		JLabel image = find(debug, JLabel.class).stream().filter(l -> l.getParent() instanceof javax.swing.JViewport).findFirst().get();
		waitFor("the pass image", 20000, () -> image.getIcon() != null);

		File png = new File("debug-pass.png");
		png.delete();
		// The Save click below runs through invokeAndWait and is expected not to return while the
		// chooser is open. This thread therefore waits for the chooser and approves the file from
		// outside.
		new Thread(() -> {
			try {
				waitFor("the file chooser", 10000, () -> chooser() != null);
				JFileChooser chooser = chooser();
				onEdt(() -> { chooser.setSelectedFile(png.getAbsoluteFile()); chooser.approveSelection(); });
			} catch (Exception e) {
				// A failure here is only printed. The file then does not exist, and the read below
				// fails.
				e.printStackTrace();
			}
		}).start();
		onEdt(() -> button(debug, "Save").doClick());
		// ImageIO.read gives null when no reader knows the content, so this checks that an image
		// was written.
		assertNotNull(ImageIO.read(png));
		onEdt(debug::dispose);
	}

	/** Exit and the close button, each in a tracker program of its own, since both end it. */
	@Test
	public void exitAndCloseShutTheTrackerDown() throws Exception {
		for (String how : new String[] { "exit", "close" }) {
			// Runs this class's main with "exit" or "close" in a new JVM, with the same Java and
			// class path, and merges stderr into the output read below.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					MainWindowTest.class.getName(), how).redirectErrorStream(true).start();
			// Reads until the child closes its output, so this returns only once it ends. The 60 s
			// wait then bounds the exit check.
			String out = new String(p.getInputStream().readAllBytes());
			assertTrue(how + ": " + out, p.waitFor(60, TimeUnit.SECONDS));
			// A zero exit tells a shutdown by the tracker from the fallback exit value of 3.
			assertEquals(how + ": " + out, 0, p.exitValue());
			assertTrue(how + ": " + out, out.contains("Core thread is down"));
		}
	}

	/** The program of exitAndCloseShutTheTrackerDown: starts the tracker, then exits or closes. */
	public static void main(String[] args) throws Exception {
		// Reuses a showing main window or starts the program and waits for one.
		MainUIFrame frame = startProgram();
		if (args[0].equals("exit"))
			onEdt(() -> button(controls(frame), "Exit").doClick());
		else
			onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// If the program has not ended after 30 s, exit value 3 makes the parent's check fail
		// rather than hang.
		Thread.sleep(30000);
		System.exit(3);
	}

	/**
	 * Returns the first chooser inside a showing JDialog, or null while none is open.
	 */
	private static JFileChooser chooser() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && !find((JDialog) w, JFileChooser.class).isEmpty())
				return find((JDialog) w, JFileChooser.class).get(0);
		return null;
	}

	/**
	 * Uses the platform charset. Any IOException gives "", so a missing file reads as not yet
	 * written.
	 */
	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()));
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
