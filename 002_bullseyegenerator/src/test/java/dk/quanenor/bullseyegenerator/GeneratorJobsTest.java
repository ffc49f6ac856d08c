/*
 * Drives BullsEyeTagUI and its export window BullseyeFrame through real Swing components, and
 * checks each result by decoding the rendered or written images with BullseyeTagTest.decode. Every
 * interaction runs on the event thread through onEdt, which waits, so the asserts after it see the
 * finished change. Components are found by walking the window tree in order, so slider and button
 * indices depend on layout order. freshStart and close delete ./bullseye.cfg and reset the
 * ConfigStore singleton, and close disposes every frame, so each test starts from the default
 * settings.
 */
package dk.quanenor.bullseyegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The generator's five jobs, each in a real window (run under xvfb-run), in the working
 * directory, starting from an empty ./bullseye.cfg.
 */
public class GeneratorJobsTest {
	private BullsEyeTagUI ui;

	@Before
	public void freshStart() throws Exception {
		// The file is deleted before the reset so that the first getInstance() finds no saved
		// settings.
		new File("./bullseye.cfg").delete();
		ConfigStoreTest.restart();
	}

	@After
	public void close() throws Exception {
		onEdt(() -> { for (Frame f : Frame.getFrames()) f.dispose(); });
		new File("./bullseye.cfg").delete();
		ConfigStoreTest.restart();
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Walks depth-first: each child is added before its own descendants, and that order is what
	 * the slider and button indices count.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	static JLabel label(Container c, String prefix) {
		for (JLabel l : find(c, JLabel.class))
			if (l.getText() != null && l.getText().startsWith(prefix)) return l;
		return null;
	}

	/**
	 * The index chooses among buttons with the same text; in the export window the three Save
	 * buttons are, in order, grid sheet, PNG per tag and dot grid.
	 */
	static void click(Container c, String text, int index) throws Exception {
		List<JButton> buttons = new ArrayList<>();
		for (JButton b : find(c, JButton.class)) if (b.getText().equals(text)) buttons.add(b);
		onEdt(() -> buttons.get(index).doClick());
	}

	void start() throws Exception {
		onEdt(() -> ui = new BullsEyeTagUI());
	}

	/** Sliders top to bottom: resolution, rings, segment length, preview id, angle. */
	void slide(int slider, int value) throws Exception {
		onEdt(() -> find(ui, JSlider.class).get(slider).setValue(value));
	}

	long previewId() {
		return previewId(0);
	}

	long previewId(double angle) {
		// The preview is taken to be the label whose icon is wider than 16 pixels; its image is
		// decoded with the tag's top-left corner at (0, 0).
		for (JLabel l : find(ui, JLabel.class))
			if (l.getIcon() != null && l.getIcon().getIconWidth() > 16)
				return BullseyeTagTest.decode(ui.generator, (BufferedImage) ((ImageIcon) l.getIcon()).getImage(), 0, 0, angle);
		throw new AssertionError("no preview");
	}

	BullseyeFrame saveSet() throws Exception {
		click(ui, "Save Set", 0);
		for (Frame f : Frame.getFrames()) if (f instanceof BullseyeFrame && f.isShowing()) return (BullseyeFrame) f;
		throw new AssertionError("no export window");
	}

	@Test
	public void startShowsPreviewAndRestoresSettings() throws Exception {
		start();
		assertTrue(ui.isShowing());
		// Defaults are resolution 82, 1 ring and segment length 39, giving 128 tags, with tag 42
		// previewed.
		assertEquals("128 tags in set:", label(ui, "128 ").getText());
		assertNotNull(label(ui, "bullseye-82-1-39 (tag #42)"));
		assertEquals(42, previewId());

		slide(1, 2);
		slide(3, 5000);
		assertNotNull(label(ui, "8192 tags in set:"));
		assertNotNull(label(ui, "bullseye-82-2-39 (tag #5000)"));
		assertEquals(5000, previewId());

		// Disposing the window and resetting the store acts like a relaunch; seeing tag 5000 with
		// 2 rings again shows the settings were saved.
		onEdt(() -> ui.dispose());
		ConfigStoreTest.restart();
		start();
		assertNotNull(label(ui, "bullseye-82-2-39 (tag #5000)"));
		assertEquals(5000, previewId());
	}

	@Test
	public void angleSliderIsShownAndTurnsThePreview() throws Exception {
		start();
		assertTrue(find(ui, JSlider.class).get(4).isShowing());
		slide(4, 137);
		assertEquals(42, previewId(137));
	}

	@Test
	public void saveAsGridWritesTheSheet() throws Exception {
		start();
		BullseyeFrame set = saveSet();
		new File("./test.png").delete();
		onEdt(() -> { set.gridXField.setText("3"); set.gridYField.setText("2"); set.startField.setText("7"); });
		click(set, "Save", 0);
		BufferedImage sheet = ImageIO.read(new File("./test.png"));
		BullseyeTag tag = ui.generator;
		// Cells are 2*radius + 3*ringSpacing apart and each tag starts ringSpacing in, so row 1,
		// column 2 holds id 7 + 1*3 + 2 = 12.
		float cell = 2 * tag.getRadius() + 3 * tag.getRingSpacing();
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 3; col++)
				assertEquals(7 + row * 3 + col, BullseyeTagTest.decode(tag, sheet, (int) (tag.getRingSpacing() + col * cell), (int) (tag.getRingSpacing() + row * cell), 0));
	}

	@Test
	public void saveAsDotGridWritesTheGrid() throws Exception {
		start();
		BullseyeFrame set = saveSet();
		new File("./the_grid.png").delete();
		onEdt(() -> { set.dotGridXField.setText("4"); set.dotGridYField.setText("3"); });
		click(set, "Save", 2);
		BufferedImage grid = ImageIO.read(new File("./the_grid.png"));
		// 4 by 3 cells give 160 by 120 pixels, 40 per cell; in the bottom-right cell the pixel 7
		// in is expected black and the one 30 in is expected white.
		assertEquals(160, grid.getWidth());
		assertEquals(120, grid.getHeight());
		assertEquals(0x000000, grid.getRGB(3 * 40 + 7, 2 * 40 + 7) & 0xffffff);
		assertEquals(0xffffff, grid.getRGB(3 * 40 + 30, 2 * 40 + 30) & 0xffffff);
	}

	@Test
	public void saveAsPngsWritesOneFilePerTag() throws Exception {
		start();
		slide(2, 100);
		assertEquals(4, ui.generator.capacity());
		BullseyeFrame set = saveSet();
		// Id 4 is deleted too, so the check below shows that no file past capacity-1 is written.
		for (int id = 0; id < 5; id++) new File("./bullseye-82-1-100-" + id + ".png").delete();
		click(set, "Save", 1);
		for (int id = 0; id < 4; id++)
			assertEquals(id, BullseyeTagTest.decode(ui.generator, ImageIO.read(new File("./bullseye-82-1-100-" + id + ".png")), 0, 0, 0));
		assertFalse(new File("./bullseye-82-1-100-4.png").exists());
	}

	@Test
	public void saveTagWritesThePreviewedTag() throws Exception {
		start();
		slide(3, 99);
		new File("./bullseye-82-1-39-99.png").delete();
		click(ui, "Save Tag", 0);
		assertEquals(99, BullseyeTagTest.decode(ui.generator, ImageIO.read(new File("./bullseye-82-1-39-99.png")), 0, 0, 0));
	}
}
