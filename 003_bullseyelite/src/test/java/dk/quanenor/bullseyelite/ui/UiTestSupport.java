package dk.quanenor.bullseyelite.ui;

import static org.junit.Assert.assertTrue;

import dk.quanenor.bullseyelite.Main;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.xml.XmlReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Helpers of the window tests: Swing on the event thread, finding components, waiting, and one
 * started tracker program (Main) a test JVM.
 */
final class UiTestSupport {
	static final String CONFIG = "ui-test.xml";
	private static boolean paused;

	interface Action {
		void run() throws Exception;
	}

	static void onEdt(Action action) throws Exception {
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	static JButton button(Container c, String text) {
		return find(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	static <T extends Window> T window(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The tracking core, booted on the test configuration if no test has booted it yet. */
	static TrackingCore core() {
		if (TrackingCore.configPath == null) {
			new File(CONFIG).delete();
			TrackingCore.configPath = CONFIG;
		}
		TrackingCore core = TrackingCore.getInstance();
		core.start();
		return core;
	}

	/** The main window of the tracker program, started once as its user starts it. */
	static synchronized MainUIFrame startProgram() throws Exception {
		MainUIFrame frame = window(MainUIFrame.class);
		if (frame == null) {
			Thread main = new Thread(() -> Main.main(new String[] { "--config", CONFIG }));
			main.start();
			waitFor("the main window", 60000, () -> window(MainUIFrame.class) != null);
			main.join();
			frame = window(MainUIFrame.class);
		}
		return frame;
	}

	/**
	 * Hands the post-processor a frame with one tag (id, x, y) every period, for the given time,
	 * as the tracker's result pass would, while the tracker itself is paused.
	 */
	static void showTag(int id, float x, float y, long millis, long period) throws Exception {
		TrackingCore core = core();
		if (!paused) {
			// A frame the tracker is still working on would add its own (empty) result.
			core.setProcessing(false);
			Thread.sleep(3000);
			paused = true;
		}
		long end = System.currentTimeMillis() + millis;
		do {
			ByteBuffer frame = ByteBuffer.allocateDirect(16).order(ByteOrder.LITTLE_ENDIAN);
			frame.putFloat(id).putFloat(y).putFloat(x).putFloat(0.5f).flip();
			core.getPostProcessor().submitFrame(frame);
			Thread.sleep(period);
		} while (System.currentTimeMillis() < end);
	}

	/** Saves the configuration as "Save Configuration" does, and returns the file's text. */
	static String save() throws Exception {
		File file = new File("ui-saved.xml");
		saveTo(file);
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** The core's settings as a file, for restore. */
	static File snapshot() throws Exception {
		File file = new File("ui-snapshot.xml");
		saveTo(file);
		return file;
	}

	private static void saveTo(File file) throws Exception {
		TaskProgressDialog progress = new TaskProgressDialog(null);
		core().saveConfiguration(file, progress);
		progress.dispose();
	}

	/** Puts back the tracker's and post-processor's settings of a snapshot. */
	static void restore(File snapshot) throws Exception {
		XmlReader settings = new XmlReader(snapshot);
		core().getTracker().readXml(settings);
		core().getPostProcessor().load(settings);
		core().setProcessing(true);
		paused = false;
	}

	static ControlPanel controls(Frame frame) {
		return find(frame, ControlPanel.class).get(0);
	}
}
