/*
 * Opens the real main window once with the camera settings shown, finds its MainFrame panel and
 * keeps the first static image camera. Before each test that camera is selected and is the only
 * one turned on. Tests work the panel's components through find, button and onEdt. They wait for
 * results that arrive later, such as frames, dialogs or cursor changes, with waitFor, which polls
 * on the event thread. They cover the camera table, video modes and flipping, the GrabberCamera's
 * MJPEG mode, the uEye settings dialog, the previews, capture calibration, grid editing and the
 * limit texture. The window, panel and camera are static and shared, so a test that changes other
 * state puts it back in a finally block.
 */
package dk.quanenor.bullseyelite.ui;

import static dk.quanenor.bullseyelite.TagTestSupport.drawTag;
import static dk.quanenor.bullseyelite.TagTestSupport.reportsOf;
import static dk.quanenor.bullseyelite.ui.UiTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dk.quanenor.bullseyegenerator.TagMarker;
import dk.quanenor.bullseyelite.BullseyeTracker;
import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.domain.PixelFormat;
import dk.quanenor.bullseyelite.domain.StaticImageSource;
import dk.quanenor.bullseyelite.domain.config.GridPoint;
import dk.quanenor.bullseyelite.domain.config.TargetGrid;
import dk.quanenor.bullseyelite.domain.dshow.GrabberCamera;
import dk.quanenor.bullseyelite.domain.ueye.UEyeCamera;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.bullseyelite.ui.preview.CameraPreview;
import dk.quanenor.bullseyelite.ui.preview.EditPreview;
import dk.quanenor.bullseyelite.ui.preview.SessionPreview;
import dk.quanenor.bullseyelite.ui.preview.ViewSettings;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The camera configuration panel in the real main window, with the static image camera and the
 * running tracking core (under Xvfb).
 */
public class MainFrameTest {
	private static MainUIFrame window;
	private static MainFrame panel;
	/**
	 * Compared by identity in row(), never with equals.
	 */
	private static StaticImageSource camera;

	@BeforeClass
	public static void openPanel() throws Exception {
		// Only a null path is replaced, so a path set by an earlier test class is kept.
		if (TrackingCore.configPath == null) {
			TrackingCore.configPath = "bullseye.xml";
		}
		TrackingCore.getInstance().start();
		camera = StaticImageSource.listCameras().get(0);
		onEdt(() -> {
			window = new MainUIFrame();
			window.showCameraSettings();
			window.setVisible(true);
			// Searched inside the same event-thread task, after showCameraSettings has added the
			// panel to the window.
			panel = find(window, MainFrame.class, null);
		});
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		onEdt(() -> {
			window.reset();
			window.dispose();
		});
		camera.setRunning(false);
	}

	@Before
	public void selectStaticCamera() throws Exception {
		onEdt(() -> {
			JTable table = find(panel, JTable.class, null);
			int row = row();
			// Clearing first makes the row's selection a change the panel reacts to, even if the
			// row was already selected.
			table.clearSelection();
			table.setRowSelectionInterval(row, row);
			for (int i = 0; i < table.getRowCount(); i++) {
				// Column 1 is the on/off value: it is true only for the static camera, so cameras
				// turned on by an earlier test are turned off.
				table.setValueAt(i == row, i, 1);
			}
		});
	}

	@Test
	public void tableListsCamerasAndTurnsThemOnAndSelectsThem() throws Exception {
		JTable table = find(panel, JTable.class, null);
		List cameras = TrackingCore.getInstance().getCameras();
		assertEquals(cameras.size(), table.getRowCount());
		// At least two rows are needed for the other row chosen below.
		assertTrue(cameras.size() >= 2);
		assertSame(camera, panel.selectedCamera);
		onEdt(() -> table.setValueAt(false, row(), 1));
		assertFalse(camera.getRunning());
		onEdt(() -> table.setValueAt(true, row(), 1));
		assertTrue(camera.getRunning());
		// The other row is 0, unless the static camera is row 0, in which case it is 1.
		int other = row() == 0 ? 1 : 0;
		onEdt(() -> table.setRowSelectionInterval(other, other));
		assertSame(cameras.get(other), panel.selectedCamera);
		onEdt(() -> table.clearSelection());
		// With no row selected the panel has no camera, and the Camera Image button is disabled.
		assertEquals(null, panel.selectedCamera);
		assertFalse(button("Camera Image").isEnabled());
	}

	@Test
	public void settingsLoadImageAndVideoModeAndFlipReachCamera() throws Exception {
		loadImage(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR), "settings.png");
		assertEquals(320, camera.getVideoMode().getWidth());
		// The video modes offered are the camera's, the current one chosen
		selectStaticCameraAgain();
		JComboBox modes = find(panel, JComboBox.class, null);
		// The static camera offers a single mode, its current one.
		assertEquals(1, modes.getItemCount());
		assertEquals(camera.getVideoMode().toString(), modes.getSelectedItem());
		JCheckBox flip = find(panel, JCheckBox.class, "Flip image");
		boolean flipped = camera.isFlipped();
		// Each click toggles the flip, so two clicks give back the starting state.
		onEdt(() -> flip.doClick());
		assertEquals(!flipped, camera.isFlipped());
		onEdt(() -> flip.doClick());
		assertEquals(flipped, camera.isFlipped());
	}

	/**
	 * The DirectShow stand-in's MJPEG entry is picked apart from the RGB entry of the same size: it
	 * then sends ./cavigrabber.jpg, whose tag is tracked, and its index is saved.
	 */
	@Test(timeout = 120000)
	public void directShowModesArePickedWithTheirPixelFormat() throws Exception {
		BullseyeTracker tracker = TrackingCore.getInstance().getTracker();
		TargetGrid previous = tracker.getTargetGrid();
		// The previous grid is kept so the finally block can restore it.
		tracker.setTargetGrid(new TargetGrid(2, 2, 512));
		// tag 37 in the middle, squeezed to the default grid's 512 by 384 camera pixels a target
		BufferedImage jpeg = new BufferedImage(640, 480, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = jpeg.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 640, 480);
		// The y scale is 0.75 because the grid's 512 by 384 pixels give 384 / 512 = 0.75.
		double scale = tracker.getTagRadius() / tracker.getTagSet().getRadius();
		drawTag(g, tracker.getTagSet(), 37, 320, 240, scale, scale * 0.75);
		ImageIO.write(jpeg, "jpg", new File("cavigrabber.jpg"));
		BlockingQueue<TagMarker> found = reportsOf(tracker, 37);
		List cameras = TrackingCore.getInstance().getCameras();
		int row = 0;
		// Throws IndexOutOfBoundsException, failing the test, if no GrabberCamera is listed.
		while (!(cameras.get(row) instanceof GrabberCamera)) {
			row++;
		}
		Camera grabber = (Camera) cameras.get(row);
		JTable table = find(panel, JTable.class, null);
		JComboBox modes = find(panel, JComboBox.class, null);
		// An effectively final copy of row, for use in the lambdas.
		int grabberRow = row;
		try {
			onEdt(() -> {
				// Turns the static camera off and the grabber on, selects the grabber and resets
				// its grid.
				table.setValueAt(false, row(), 1);
				table.setValueAt(true, grabberRow, 1);
				table.setRowSelectionInterval(grabberRow, grabberRow);
				button("Reset Grid").doClick();
			});
			// The RGB entry is picked first, so the MJPEG pick below changes both size and pixel
			// format.
			pick(modes, "320x240@30.0 24bpp [RGB]");
			assertEquals(320, grabber.getVideoMode().getWidth());
			pick(modes, "640x480@30.0 24bpp [MJPEG]");
			assertEquals(PixelFormat.MJPEG, grabber.getVideoMode().getPixelFormat());
			// Drops reports from before the MJPEG mode, so the marker polled comes from the JPEG
			// frames.
			found.clear();
			TagMarker marker = found.poll(60, TimeUnit.SECONDS);
			assertNotNull("the tag was not found", marker);
			// The tag is drawn at x 320 of 640, so 0.5, within 0.03.
			assertEquals(0.5, marker.getCenter().getX(), 0.03);
			File file = new File("dshow-test.xml");
			TrackingCore.getInstance().saveConfiguration(file, new TaskProgressDialog(panel));
			String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			// The lazy match takes the first index attribute after the cavigrabber camera element.
			Matcher m = Pattern.compile("<camera id=\"cavigrabber[\\s\\S]*?index=\"(\\d+)\"").matcher(xml);
			assertTrue(m.find());
			assertEquals("2", m.group(1));
			// a new selection of the camera shows its mode, pixel format included
			selectStaticCameraAgain();
			onEdt(() -> table.setRowSelectionInterval(grabberRow, grabberRow));
			assertEquals("640x480@30.0 24bpp [MJPEG]", modes.getSelectedItem());
			pick(modes, "640x480@30.0 24bpp [RGB]");
			assertEquals(PixelFormat.RGB, grabber.getVideoMode().getPixelFormat());
			assertEquals(640, grabber.getVideoMode().getWidth());
		} finally {
			// Only the grabber is turned off here; the static camera is turned on again by the
			// next @Before.
			onEdt(() -> table.setValueAt(false, grabberRow, 1));
			tracker.setTargetGrid(previous);
		}
	}

	/** The uEye stand-in's settings dialog opens from the settings button, shown on the event thread. */
	@Test
	public void uEyeSettingsDialogIsShownOnTheEventThread() throws Exception {
		boolean[] offEdt = new boolean[1];
		// The flag is set if a CameraSettingsDialog enters or leaves the component hierarchy on a
		// thread other than the event thread, and |= keeps it set once true; an array lets the
		// lambda write it.
		AWTEventListener watch = e -> offEdt[0] |= ((HierarchyEvent) e).getChanged() instanceof CameraSettingsDialog && !EventQueue.isDispatchThread();
		Toolkit.getDefaultToolkit().addAWTEventListener(watch, AWTEvent.HIERARCHY_EVENT_MASK);
		try {
			List cameras = TrackingCore.getInstance().getCameras();
			int row = 0;
			// Throws IndexOutOfBoundsException, failing the test, if no UEyeCamera is listed.
			while (!(cameras.get(row) instanceof UEyeCamera)) {
				row++;
			}
			int ueyeRow = row;
			onEdt(() -> find(panel, JTable.class, null).setRowSelectionInterval(ueyeRow, ueyeRow));
			onEdt(() -> button("Camera Settings...").doClick());
			CameraSettingsDialog dialog = waitFor(() -> UiTestSupport.window(CameraSettingsDialog.class));
			onEdt(() -> dialog.dispose());
			assertFalse("dialog shown off the event thread", offEdt[0]);
		} finally {
			// Removed in finally, so the listener never watches later tests.
			Toolkit.getDefaultToolkit().removeAWTEventListener(watch);
		}
	}

	/** Picks the entry with the text in the box, as the box's list does. */
	private static void pick(JComboBox modes, String text) throws Exception {
		onEdt(() -> {
			// Entries are compared as strings. The return leaves only the lambda, and an
			// AssertionError is thrown only when no entry matches.
			for (int i = 0; i < modes.getItemCount(); i++) {
				if (text.equals(modes.getItemAt(i))) {
					modes.setSelectedIndex(i);
					return;
				}
			}
			throw new AssertionError("no entry " + text);
		});
		// Checked again off the event thread, after the selection's listeners have run.
		assertEquals(text, modes.getSelectedItem());
	}

	@Test
	public void previewsShowLiveAndUndistortedImage() throws Exception {
		onEdt(() -> button("Camera Image").doClick());
		ViewSettings live = ViewSettings.getCurrent();
		assertTrue(live instanceof SessionPreview);
		assertTrue(live.isShowing());
		waitFor(() -> find(live, JLabel.class, null).getIcon() != null);
		// Opening the undistorted preview closes the live one, which is why Camera Image is no
		// longer selected.
		onEdt(() -> button("Undistorted").doClick());
		ViewSettings undistorted = ViewSettings.getCurrent();
		assertTrue(undistorted instanceof CameraPreview);
		waitFor(() -> find(undistorted, JLabel.class, null).getIcon() != null);
		assertFalse(button("Camera Image").isSelected());
		// A second click closes the undistorted preview, leaving no current view.
		onEdt(() -> button("Undistorted").doClick());
		assertEquals(null, ViewSettings.getCurrent());
	}

	/** The panel follows a new image size from the camera's settings, and a capture then works on it. */
	@Test
	public void captureCalibratesAtTheClickAndShowsTheResult() throws Exception {
		// A square image comes first, so the dots image is a change of size (640×640 to 800×480)
		// that the panel must follow.
		loadImage(new BufferedImage(640, 640, BufferedImage.TYPE_3BYTE_BGR), "square.png");
		BufferedImage dots = new BufferedImage(800, 480, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = dots.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 800, 480);
		g.setColor(Color.BLACK);
		// Dots 40 px apart: x from 40 to 760 gives 19 columns and y from 40 to 440 gives 11 rows,
		// 209 dots in all.
		for (int y = 40; y < 480; y += 40) {
			for (int x = 40; x < 800; x += 40) {
				g.fillOval(x - 5, y - 5, 10, 10);
			}
		}
		loadImage(dots, "dots.png");
		JComboBox modes = find(panel, JComboBox.class, null);
		waitFor(() -> modes.getSelectedItem().toString().startsWith("800x480"));
		File debug = new File("calibrationDebug.png");
		// Deleted first, so the read below sees only the file written by this capture.
		debug.delete();
		clickCaptureAndWaitForCrosshair();
		onEdt(() -> panel.cameraView.mouseClicked(new MouseEvent(panel.cameraView, MouseEvent.MOUSE_CLICKED, 0, 0, 256, 153, 1, false)));
		waitFor(() -> button("Capture").isEnabled());
		BufferedImage result = ImageIO.read(debug);
		// 800 / 480 ≈ 1.667, allowed to be off by 0.02.
		assertEquals(800 / 480.0, result.getWidth() / (double) result.getHeight(), 0.02);
		assertTrue(camera.getGrid().getPoints().size() > 40);
		assertSame(panel.cameraView, ViewSettings.getCurrent());
		assertFalse(button("Stop").isEnabled());
	}

	@Test
	public void captureGoesOnToTheNextCameraInUseAndStopEndsTheRun() throws Exception {
		JTable table = find(panel, JTable.class, null);
		int other = row() == 0 ? 1 : 0;
		Camera next = (Camera) TrackingCore.getInstance().getCameras().get(other);
		// Turns a second camera on, so the capture has a next camera in use to go on to.
		onEdt(() -> table.setValueAt(true, other, 1));
		List points = next.getGrid().getPoints();
		clickCaptureAndWaitForCrosshair();
		onEdt(() -> panel.cameraView.mouseClicked(new MouseEvent(panel.cameraView, MouseEvent.MOUSE_CLICKED, 0, 0, 256, 192, 1, false)));
		// The click calibrates the static camera, and the capture then selects the next camera and
		// waits for its click.
		waitFor(() -> panel.selectedCamera == next && panel.cameraView.getCursor().getType() == Cursor.CROSSHAIR_CURSOR);
		assertSame(panel.cameraView, ViewSettings.getCurrent());
		assertFalse(button("Capture").isEnabled());
		onEdt(() -> button("Stop").doClick());
		waitFor(() -> button("Capture").isEnabled());
		// Stop ends the run without replacing the next camera's grid points (the same list
		// object).
		assertSame(points, next.getGrid().getPoints());
		assertSame(next, panel.selectedCamera);
		assertEquals(other, table.getSelectedRow());
	}

	@Test
	public void gridMovesRotatesAndResetsOverTheTargetView() throws Exception {
		// A reset first gives a grid whose first point is at grid x 0.
		onEdt(() -> button("Reset Grid").doClick());
		onEdt(() -> button("Target Grid").doClick());
		ViewSettings view = ViewSettings.getCurrent();
		assertTrue(view instanceof EditPreview);
		GridPoint start = camera.getGrid().getPoints().get(0);
		assertEquals(0, start.getGridX());
		// The right key moves the grid by one; page up rotates it, so the former up neighbour
		// becomes the right one.
		onEdt(() -> ((EditPreview) view).keyReleased(key(view, KeyEvent.VK_RIGHT)));
		assertEquals(1, start.getGridX());
		GridPoint up = start.getUp();
		onEdt(() -> ((EditPreview) view).keyReleased(key(view, KeyEvent.VK_PAGE_UP)));
		assertSame(up, start.getRight());
		// The spinner's shift adds to the key move: spinner 2 gives x 1 + 2 = 3, spinner 1 gives 1
		// + 1 = 2.
		onEdt(() -> find(panel, JSpinner.class, null).setValue(2));
		assertEquals(3, start.getGridX());
		onEdt(() -> find(panel, JSpinner.class, null).setValue(1));
		assertEquals(2, start.getGridX());
		onEdt(() -> button("Reset Grid").doClick());
		assertNotSame(start, camera.getGrid().getPoints().get(0));
		assertEquals(4, camera.getGrid().getPoints().size());
		// Reset gives a new grid of 4 points and puts the spinner back to 0.
		assertEquals(0, find(panel, JSpinner.class, null).getValue());
	}

	@Test
	public void limitTextureIsSetClearedAndSaved() throws Exception {
		// Built from the undistorted view, whose stage the saved texture is read from
		onEdt(() -> button("Undistorted").doClick());
		// A new recording of a still image: the darkest (red) and brightest (green) value are equal
		IntPredicate recorded = pixel -> (pixel >> 16) == ((pixel >> 8) & 0xFF);
		onEdt(() -> button("Set Limit").doClick());
		assertTrue(recorded.test(savedLimitPixel(recorded)));
		onEdt(() -> button("Pass All").doClick());
		assertEquals(0x00FF00, savedLimitPixel(pixel -> pixel == 0x00FF00));
	}

	/**
	 * Saves the configuration until the static camera's saved limit texture has the expected
	 * centre pixel (a request takes effect with a later frame), at most 20 times; returns the last.
	 */
	private static int savedLimitPixel(IntPredicate expected) throws Exception {
		File file = new File("limit-test.xml");
		int pixel = -1;
		// -1 fails both predicates used here, so the loop always saves at least once.
		for (int i = 0; i < 20 && !expected.test(pixel); i++) {
			TrackingCore.getInstance().saveConfiguration(file, new TaskProgressDialog(panel));
			String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			// Takes the first limit_texture file after the static camera's element.
			Matcher m = Pattern.compile("<camera id=\"static\"[\\s\\S]*?<limit_texture file=\"([^\"]*)\"").matcher(xml);
			assertTrue(m.find());
			BufferedImage limit = ImageIO.read(new File(m.group(1)));
			// The centre pixel, masked to 24 bits without alpha.
			pixel = limit.getRGB(limit.getWidth() / 2, limit.getHeight() / 2) & 0xFFFFFF;
		}
		return pixel;
	}

	private static void clickCaptureAndWaitForCrosshair() throws Exception {
		onEdt(() -> button("Capture").doClick());
		// Waits until the view has both the crosshair cursor and an image.
		waitFor(() -> panel.cameraView.getCursor().getType() == Cursor.CROSSHAIR_CURSOR
				&& find(panel.cameraView, JLabel.class, null).getIcon() != null);
	}

	/** Loads an image into the static camera through its settings (the file chooser). */
	private static void loadImage(BufferedImage image, String name) throws Exception {
		File file = new File(name).getAbsoluteFile();
		ImageIO.write(image, "png", file);
		// For the static camera the settings button opens a file chooser.
		onEdt(() -> button("Camera Settings...").doClick());
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing windows are searched, so a chooser left hidden from an earlier call
				// is skipped.
				JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, null) : null;
				if (c != null) {
					return c;
				}
			}
			return null;
		});
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Waits until the camera has taken the new image's size.
		waitFor(() -> camera.getVideoMode().getWidth() == image.getWidth() && camera.getVideoMode().getHeight() == image.getHeight());
	}

	/** A new selection of the camera refreshes the panel's camera controls and calibration view. */
	private static void selectStaticCameraAgain() throws Exception {
		JTable table = find(panel, JTable.class, null);
		int row = row();
		onEdt(() -> {
			table.clearSelection();
			table.setRowSelectionInterval(row, row);
		});
	}

	/** The static camera's row (by identity: a static camera without a file is unequal to itself). */
	private static int row() {
		List cameras = TrackingCore.getInstance().getCameras();
		int row = 0;
		// Throws IndexOutOfBoundsException if the camera is no longer listed.
		while (cameras.get(row) != camera) {
			row++;
		}
		return row;
	}

	private static KeyEvent key(Component source, int code) {
		// A key-released event, matching the keyReleased calls that use it.
		return new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	private static AbstractButton button(String text) {
		return find(panel, AbstractButton.class, text);
	}

	/** The first component of a type (and text, for buttons) in a component tree. */
	static <T extends Component> T find(Component root, Class<T> type, String text) {
		// Depth-first, parent before children. When text is given, the match is cast to
		// AbstractButton, so text is only for button types.
		if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) {
			return type.cast(root);
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Polls (on the event thread) until the condition gives true or non-null, for up to 20 s. */
	static <T> T waitFor(Callable<T> condition) throws Exception {
		// 400 polls 50 ms apart, about 20 s.
		for (int i = 0; i < 400; i++) {
			Object[] result = new Object[1];
			onEdt(() -> result[0] = condition.call());
			// Any non-null value other than Boolean.FALSE counts as done, so boolean checks and
			// component lookups share this method.
			if (result[0] != null && !Boolean.FALSE.equals(result[0])) {
				return (T) result[0];
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
