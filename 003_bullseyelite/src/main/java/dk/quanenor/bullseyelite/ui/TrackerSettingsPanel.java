/*
 * Builds a settings panel whose controls read and write the tracking singleton's tracker and
 * post-processor directly. The constructor fetches both, fills every control through showValues,
 * lays the controls out in titled sections stacked top to bottom, and only then attaches one
 * listener object per control. Those listener classes call back into the static or instance
 * handlers here. Slider handlers convert the slider position through a SliderScale, pass it to one
 * setter and refresh every value label. Text fields take effect on Enter, except the finger
 * filter, which is parsed on each caret change. Calibrate runs on its own thread, going through
 * the cameras one by one.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.BullseyeTracker;
import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.domain.PostProcessor;
import dk.quanenor.bullseyelite.domain.config.TargetGrid;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.ChangeEvent;

/**
 * "Configure Tracking": the tracker's tag, finger, tag set and target grid settings and the
 * post-processor's filters. Every control sets one setting at once, and the panel opens with the
 * current values.
 */
public class TrackerSettingsPanel extends JPanel implements Runnable {

	/**
	 * Both are taken once from the tracking singleton in the constructor, and every handler writes
	 * straight to these instances, so each change applies at once with no separate apply step.
	 */
	private final BullseyeTracker tracker;
	private final PostProcessor postProcessor;

	// Slider scales; the post-processor's setters take frames (60 a second) and percentages
	private final SliderScale radiusScale = new SliderScale(10, 200, 1);
	/**
	 * Shared by the brightness, sensitivity and filter sliders of tags and fingers; each scale
	 * maps a setting to a slider position through setSliderValue and back through toValue.
	 */
	private final SliderScale unitScale = new SliderScale(0, 1, 0.01);
	private final SliderScale fingerRadiusScale = new SliderScale(2, 100, 1);
	private final SliderScale fingerSensitivityScale = new SliderScale(0, 20, 0.1);
	/**
	 * Frame counts for the appear and disappear delays; their handlers cast toValue's result to
	 * int, which drops any fraction.
	 */
	private final SliderScale frameScale = new SliderScale(0, 60, 1);
	/**
	 * Percentages for the four highpass and stabilization thresholds; their handlers pass the
	 * integer percent to the post-processor setters.
	 */
	private final SliderScale percentScale = new SliderScale(0, 100, 1);

	/**
	 * Package-private controls; each gets exactly one listener in the constructor, after
	 * showValues has set its starting state.
	 */
	final JCheckBox tagEnabledBox = new JCheckBox("Track tags");
	final JSlider tagRadiusSlider = new JSlider();
	final JSlider tagBrightnessSlider = new JSlider();
	final JSlider tagSensitivitySlider = new JSlider();
	final JSlider tagFilterSlider = new JSlider();
	final JCheckBox fingerEnabledBox = new JCheckBox("Track fingers");
	final JSlider fingerRadiusSlider = new JSlider();
	final JSlider fingerBrightnessSlider = new JSlider();
	final JSlider fingerSensitivitySlider = new JSlider();
	final JTextField fingerFilterField = new JTextField(6);
	final JTextField tagsetRadiusField = new JTextField(6);
	final JTextField ringsField = new JTextField(6);
	final JTextField segmentSizeField = new JTextField(6);
	final JTextField targetGridField = new JTextField(12);
	final JButton calibrateButton = new JButton("Calibrate");
	final JSlider attackSlider = new JSlider();
	final JSlider deleteSlider = new JSlider();
	final JSlider highpassPositionSlider = new JSlider();
	final JSlider highpassAngleSlider = new JSlider();
	final JSlider stabilizationPositionSlider = new JSlider();
	final JSlider stabilizationAngleSlider = new JSlider();
	final JCheckBox highpassBox = new JCheckBox("Highpass filter");
	/**
	 * Its handler passes the checked state straight to setWhatHappenedBypassed, with no inversion.
	 */
	final JCheckBox whatHappenedBox = new JCheckBox("Bypass appear/disappear delays");

	/**
	 * Readouts beside the sliders; showLabels rewrites all of them together after any slider
	 * change.
	 */
	private final JLabel tagRadiusLabel = new JLabel();
	private final JLabel tagBrightnessLabel = new JLabel();
	private final JLabel tagSensitivityLabel = new JLabel();
	private final JLabel tagFilterLabel = new JLabel();
	private final JLabel fingerRadiusLabel = new JLabel();
	private final JLabel fingerBrightnessLabel = new JLabel();
	private final JLabel fingerSensitivityLabel = new JLabel();
	private final JLabel attackLabel = new JLabel();
	private final JLabel deleteLabel = new JLabel();
	private final JLabel highpassPositionLabel = new JLabel();
	private final JLabel highpassAngleLabel = new JLabel();
	private final JLabel stabilizationPositionLabel = new JLabel();
	private final JLabel stabilizationAngleLabel = new JLabel();

	public TrackerSettingsPanel(SettingsCallback frame) {
		tracker = TrackingCore.getInstance().getTracker();
		postProcessor = TrackingCore.getInstance().getPostProcessor();
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		showValues();

		// Each section call adds a titled panel to this BoxLayout, so sections stack in call
		// order; row then places each control on the next grid row of that section.
		JPanel tags = section("Tags");
		row(tags, null, tagEnabledBox, null);
		row(tags, "Radius", tagRadiusSlider, tagRadiusLabel);
		row(tags, "Brightness", tagBrightnessSlider, tagBrightnessLabel);
		row(tags, "Sensitivity", tagSensitivitySlider, tagSensitivityLabel);
		row(tags, "Filter", tagFilterSlider, tagFilterLabel);
		JPanel fingers = section("Fingers");
		row(fingers, null, fingerEnabledBox, null);
		row(fingers, "Radius", fingerRadiusSlider, fingerRadiusLabel);
		row(fingers, "Brightness", fingerBrightnessSlider, fingerBrightnessLabel);
		row(fingers, "Sensitivity", fingerSensitivitySlider, fingerSensitivityLabel);
		row(fingers, "Filter", fingerFilterField, null);
		JPanel tagSet = section("Tag set (press Enter)");
		row(tagSet, "Radius", tagsetRadiusField, null);
		row(tagSet, "Rings", ringsField, null);
		row(tagSet, "Segment size", segmentSizeField, null);
		JPanel grid = section("Target grid (press Enter)");
		targetGridField.setToolTipText("Columns x rows x width in pixels");
		row(grid, "Columns x rows x width", targetGridField, null);
		row(grid, null, calibrateButton, null);
		JPanel filters = section("Filters");
		row(filters, "Appear delay", attackSlider, attackLabel);
		row(filters, "Disappear delay", deleteSlider, deleteLabel);
		row(filters, null, highpassBox, null);
		row(filters, "Highpass position", highpassPositionSlider, highpassPositionLabel);
		row(filters, "Highpass angle", highpassAngleSlider, highpassAngleLabel);
		row(filters, "Stabilize position", stabilizationPositionSlider, stabilizationPositionLabel);
		row(filters, "Stabilize angle", stabilizationAngleSlider, stabilizationAngleLabel);
		row(filters, null, whatHappenedBox, null);

		// Listeners last, so showing the current values sets nothing.
		tagEnabledBox.addActionListener(new TagEnabledListener(this));
		tagRadiusSlider.addChangeListener(new TagRadiusListener(this));
		tagBrightnessSlider.addChangeListener(new TagBrightnessListener(this));
		tagSensitivitySlider.addChangeListener(new TagSensitivityListener(this));
		tagFilterSlider.addChangeListener(new TagFilterListener(this));
		fingerEnabledBox.addActionListener(new FingerEnabledListener(this));
		fingerRadiusSlider.addChangeListener(new FingerRadiusListener(this));
		fingerBrightnessSlider.addChangeListener(new FingerBrightnessListener(this));
		fingerSensitivitySlider.addChangeListener(new FingerSensitivityListener(this));
		// The finger filter listens to caret moves rather than Enter, so a number takes effect
		// while it is still being typed.
		fingerFilterField.addCaretListener(new FingerFilterListener(this));
		fingerFilterField.addInputMethodListener(new FingerFilterInputListener(this));
		// The tag set and target grid fields act only on Enter, which fires their action
		// listeners.
		tagsetRadiusField.addActionListener(new TagsetRadiusListener(this));
		ringsField.addActionListener(new RingsListener(this));
		segmentSizeField.addActionListener(new SegmentSizeListener(this));
		targetGridField.addActionListener(new TargetGridListener(this));
		calibrateButton.addActionListener(new CalibrateListener(this));
		attackSlider.addChangeListener(new AttackListener(this));
		deleteSlider.addChangeListener(new DeleteListener(this));
		highpassPositionSlider.addChangeListener(new HighpassPositionListener(this));
		highpassAngleSlider.addChangeListener(new HighpassAngleListener(this));
		stabilizationPositionSlider.addChangeListener(new StabilizationPositionListener(this));
		stabilizationAngleSlider.addChangeListener(new StabilizationAngleListener(this));
		highpassBox.addItemListener(new HighpassEnabledListener(this));
		whatHappenedBox.addItemListener(new WhatHappenedBypassListener(this));
	}

	/**
	 * Puts the tracker's and the post-processor's current values into the controls.
	 */
	private void showValues() {
		// The order of these calls does not matter, since no listener is attached yet; showLabels
		// must come last because it reads the sliders set here.
		tagEnabledBox.setSelected(tracker.isTagEnabled());
		radiusScale.setSliderValue(tagRadiusSlider, tracker.getTagRadius());
		unitScale.setSliderValue(tagBrightnessSlider, tracker.getBrightness());
		unitScale.setSliderValue(tagSensitivitySlider, tracker.getSensitivity());
		unitScale.setSliderValue(tagFilterSlider, tracker.getFilter());
		fingerEnabledBox.setSelected(tracker.isFingerEnabled());
		fingerRadiusScale.setSliderValue(fingerRadiusSlider, tracker.getFingerRadius());
		unitScale.setSliderValue(fingerBrightnessSlider, tracker.getFingerBrightness());
		fingerSensitivityScale.setSliderValue(fingerSensitivitySlider, tracker.getFingerSensitivity());
		fingerFilterField.setText(String.valueOf(tracker.getFingerFilter()));
		showTagSet();
		showTargetGrid();
		// A getAttack() of 500 gives 500 * 60 / 1000.0 = 30 on the frame scale; the delete delay
		// is converted the same way.
		frameScale.setSliderValue(attackSlider, postProcessor.getAttack() * 60 / 1000.0);
		frameScale.setSliderValue(deleteSlider, postProcessor.getDelete() * 60 / 1000.0);
		// Position thresholds are read as a fraction of 0.1 and angle thresholds as a fraction of
		// 5, so a position threshold of 0.05 and an angle threshold of 2.5 both put their slider
		// at 50.
		percentScale.setSliderValue(highpassPositionSlider, postProcessor.getHighpassPositionThreshold() / 0.1 * 100);
		percentScale.setSliderValue(highpassAngleSlider, postProcessor.getHighpassAngleThreshold() / 5 * 100);
		percentScale.setSliderValue(stabilizationPositionSlider, postProcessor.getStabilizationPositionThreshold() / 0.1 * 100);
		percentScale.setSliderValue(stabilizationAngleSlider, postProcessor.getStabilizationAngleThreshold() / 5 * 100);
		highpassBox.setSelected(postProcessor.isHighpassEnabled());
		// Inverted: the box means bypass, so it is checked when the what-happened stage is not
		// enabled.
		whatHappenedBox.setSelected(!postProcessor.isWhatHappenedEnabled());
		showLabels();
	}

	private void showTagSet() {
		// All three fields are rewritten from the tracker, which also discards any unsent edit in
		// them; onTagSetChange relies on this to revert rejected input.
		tagsetRadiusField.setText(String.valueOf(tracker.getTagsetRadius()));
		ringsField.setText(String.valueOf(tracker.getRings()));
		segmentSizeField.setText(String.valueOf(tracker.getSegmentSize()));
	}

	private void showTargetGrid() {
		TargetGrid grid = tracker.getTargetGrid();
		// Written in the same "columns x rows x width" form that onTargetGridEnter parses back,
		// for example "8 x 6 x 640".
		targetGridField.setText(grid.getMatrixWidth() + " x " + grid.getMatrixHeight() + " x " + grid.getTargetSpaceWidth());
	}

	private void showLabels() {
		// Each readout is derived from its slider's position, not from the tracker, so it shows
		// the value the slider sends.
		tagRadiusLabel.setText(format(radiusScale, tagRadiusSlider, " px"));
		tagBrightnessLabel.setText(format(unitScale, tagBrightnessSlider, ""));
		tagSensitivityLabel.setText(format(unitScale, tagSensitivitySlider, ""));
		tagFilterLabel.setText(format(unitScale, tagFilterSlider, ""));
		fingerRadiusLabel.setText(format(fingerRadiusScale, fingerRadiusSlider, " px"));
		fingerBrightnessLabel.setText(format(unitScale, fingerBrightnessSlider, ""));
		fingerSensitivityLabel.setText(format(fingerSensitivityScale, fingerSensitivitySlider, ""));
		attackLabel.setText(format(frameScale, attackSlider, " frames"));
		deleteLabel.setText(format(frameScale, deleteSlider, " frames"));
		highpassPositionLabel.setText(format(percentScale, highpassPositionSlider, "%"));
		highpassAngleLabel.setText(format(percentScale, highpassAngleSlider, "%"));
		stabilizationPositionLabel.setText(format(percentScale, stabilizationPositionSlider, "%"));
		stabilizationAngleLabel.setText(format(percentScale, stabilizationAngleSlider, "%"));
	}

	private static String format(SliderScale scale, JSlider slider, String unit) {
		// Rounds to two decimals: 0.456 becomes round(45.6) = 46 and then 0.46, while a whole
		// value such as 12 prints as "12.0" because the division yields a double.
		return Math.round(scale.toValue(slider.getValue()) * 100) / 100.0 + unit;
	}

	private JPanel section(String title) {
		JPanel section = new JPanel(new GridBagLayout());
		section.setOpaque(false);
		section.setBorder(BorderFactory.createTitledBorder(title));
		// The section is added to this panel as soon as it is created, so sections appear in the
		// order they are created.
		add(section);
		return section;
	}

	private static void row(JPanel section, String label, JComponent control, JLabel valueLabel) {
		GridBagConstraints c = new GridBagConstraints();
		// The component count before adding is always larger than any earlier row's gridy, since
		// every row adds at least one component; GridBagLayout only orders rows by gridy, so the
		// gaps left by three-component rows do not matter.
		c.gridy = section.getComponentCount();
		c.insets = new Insets(1, 3, 1, 3);
		c.anchor = GridBagConstraints.WEST;
		// With no label the first column stays empty and the control still sits in column 1, so
		// all controls stay aligned.
		if (label != null)
			section.add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		control.setOpaque(false);
		section.add(control, c);
		if (valueLabel != null) {
			c.gridx = 2;
			// A fixed width of 70 keeps the control column from shifting as the readout text
			// changes length; the height stays the label's own.
			valueLabel.setPreferredSize(new java.awt.Dimension(70, valueLabel.getPreferredSize().height));
			section.add(valueLabel, c);
		}
	}

	/**
	 * The whole number in the field, or -1 when it holds none.
	 */
	private static int parseInt(JTextField field) {
		// Surrounding spaces are trimmed first; empty text, decimals or values beyond the int
		// range throw and give -1.
		try {
			return Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void onTagSetChange(JTextField field) {
		int value = parseInt(field);
		// Only positive values reach the tracker, so 0, negatives and the -1 for unparsable text
		// are all rejected. Any field other than the radius and rings fields is taken as the
		// segment size field.
		if (value > 0) {
			if (field == tagsetRadiusField)
				tracker.setTagsetRadius(value);
			else if (field == ringsField)
				tracker.setRings(value);
			else
				tracker.setSegmentSize(value);
		}
		// Runs in every case, so rejected input is replaced by the tracker's current value.
		showTagSet();
	}

	// Tags
	static void onTagEnabledChange(TrackerSettingsPanel panel, ActionEvent e) {
		panel.tracker.setTagEnabled(panel.tagEnabledBox.isSelected());
	}

	static void onTagRadiusChange(TrackerSettingsPanel panel, ChangeEvent e) {
		// The cast to float narrows the double that toValue returns; showLabels then refreshes
		// every readout, not only this one.
		panel.tracker.setTagRadius((float) panel.radiusScale.toValue(panel.tagRadiusSlider.getValue()));
		panel.showLabels();
	}

	static void onTagBrightnessChange(TrackerSettingsPanel panel, ChangeEvent e) {
		panel.tracker.setBrightness((float) panel.unitScale.toValue(panel.tagBrightnessSlider.getValue()));
		panel.showLabels();
	}

	static void onTagSensitivityChange(TrackerSettingsPanel panel, ChangeEvent e) {
		panel.tracker.setSensitivity((float) panel.unitScale.toValue(panel.tagSensitivitySlider.getValue()));
		panel.showLabels();
	}

	static void onTagFilterChange(TrackerSettingsPanel panel, ChangeEvent e) {
		panel.tracker.setFilter((float) panel.unitScale.toValue(panel.tagFilterSlider.getValue()));
		panel.showLabels();
	}

	// Fingers
	static void onFingerEnabledChange(TrackerSettingsPanel panel, ActionEvent e) {
		panel.tracker.setFingerEnabled(panel.fingerEnabledBox.isSelected());
	}

	static void onFingerRadiusChange(TrackerSettingsPanel panel, ChangeEvent e) {
		panel.tracker.setFingerRadius((float) panel.fingerRadiusScale.toValue(panel.fingerRadiusSlider.getValue()));
		panel.showLabels();
	}

	static void onFingerBrightnessChange(TrackerSettingsPanel panel, ChangeEvent e) {
		panel.tracker.setFingerBrightness((float) panel.unitScale.toValue(panel.fingerBrightnessSlider.getValue()));
		panel.showLabels();
	}

	final void onFingerSensitivityChange(ChangeEvent e) {
		tracker.setFingerSensitivity((float) fingerSensitivityScale.toValue(fingerSensitivitySlider.getValue()));
		showLabels();
	}

	/**
	 * The finger filter takes each number as it is typed; other text is left until it is one.
	 */
	static void onFingerFilterChange(TrackerSettingsPanel panel, CaretEvent e) {
		// Caret events arrive on every caret move, including after each keystroke; text such as
		// "-" or an empty field throws and leaves the tracker's value unchanged.
		try {
			panel.tracker.setFingerFilter(Float.parseFloat(panel.fingerFilterField.getText().trim()));
		} catch (NumberFormatException ex) {
			// not a number (yet)
		}
	}

	// Tag set
	static void onTagsetRadiusEnter(TrackerSettingsPanel panel, ActionEvent e) {
		panel.onTagSetChange(panel.tagsetRadiusField);
	}

	static void onRingsEnter(TrackerSettingsPanel panel, ActionEvent e) {
		panel.onTagSetChange(panel.ringsField);
	}

	static void onSegmentSizeEnter(TrackerSettingsPanel panel, ActionEvent e) {
		panel.onTagSetChange(panel.segmentSizeField);
	}

	/**
	 * A new target grid from "columns x rows x width"; the tracker resizes its textures and the
	 * cameras their lookup on the next frame.
	 */
	static void onTargetGridEnter(TrackerSettingsPanel panel, ActionEvent e) {
		// Any run of non-digits separates the numbers, so "8 x 6 x 640" and "8,6,640" both give 8,
		// 6 and 640. Text that starts with a non-digit gives an empty first part and four parts,
		// so nothing is set.
		String[] values = panel.targetGridField.getText().trim().split("\\D+");
		if (values.length == 3)
			panel.tracker.setTargetGrid(new TargetGrid(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2])));
		// Always rewrites the field from the tracker, which reverts any input that did not give
		// exactly three parts.
		panel.showTargetGrid();
	}

	/**
	 * Calibrates every running camera again (growing its grid on the current image), off the
	 * event thread.
	 */
	final void onCalibrate(ActionEvent e) {
		// The button is disabled here and enabled again only at the end of run, so a second
		// calibration cannot start while one is going.
		calibrateButton.setEnabled(false);
		new Thread(this, "CalibrationThread").start();
	}

	@Override
	public void run() {
		// Cameras are calibrated one after another on this thread, and those not running are
		// skipped.
		for (Camera camera : (List<Camera>) TrackingCore.getInstance().getCameras()) {
			if (camera.getRunning()) {
				// Each camera gets its own TaskProgressDialog as its progress sink, owned by this
				// panel's window.
				camera.calibrate(new TaskProgressDialog(this));
				// refreshGrid follows each calibration, just as the camera panel's grid handlers
				// call it after they change a grid.
				camera.refreshGrid();
			}
		}
		calibrateButton.setEnabled(true);
	}

	// Post-processor filters
	final void onAttackChange(ChangeEvent e) {
		// toValue's result is cast to int, which drops any fraction before the value reaches the
		// setter.
		postProcessor.setAttack((int) frameScale.toValue(attackSlider.getValue()));
		showLabels();
	}

	final void onDeleteChange(ChangeEvent e) {
		postProcessor.setDelete((int) frameScale.toValue(deleteSlider.getValue()));
		showLabels();
	}

	final void onHighpassPositionChange(ChangeEvent e) {
		postProcessor.setHighpassPositionThreshold((int) percentScale.toValue(highpassPositionSlider.getValue()));
		showLabels();
	}

	final void onHighpassAngleChange(ChangeEvent e) {
		postProcessor.setHighpassAngleThreshold((int) percentScale.toValue(highpassAngleSlider.getValue()));
		showLabels();
	}

	final void onStabilizationPositionChange(ChangeEvent e) {
		postProcessor.setStabilizationPositionThreshold((int) percentScale.toValue(stabilizationPositionSlider.getValue()));
		showLabels();
	}

	final void onStabilizationAngleChange(ChangeEvent e) {
		postProcessor.setStabilizationAngleThreshold((int) percentScale.toValue(stabilizationAngleSlider.getValue()));
		showLabels();
	}

	final void onHighpassEnabledChange(ItemEvent e) {
		// The checkbox handlers refresh no labels, since checkboxes have no readout.
		postProcessor.setHighpassEnabled(highpassBox.isSelected());
	}

	final void onWhatHappenedBypassChange(ItemEvent e) {
		postProcessor.setWhatHappenedBypassed(whatHappenedBox.isSelected());
	}
}
