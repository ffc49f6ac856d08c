package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.domain.VideoMode;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.bullseyelite.ui.preview.CalibrationPreview;
import dk.quanenor.bullseyelite.ui.preview.CameraPreview;
import dk.quanenor.bullseyelite.ui.preview.EditPreview;
import dk.quanenor.bullseyelite.ui.preview.SessionPreview;
import dk.quanenor.bullseyelite.ui.preview.ViewSettings;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;

/**
 * "Configure Cameras": the tracker's cameras in a table (the checkbox puts a camera in use, the
 * selected row is the camera the other controls act on), its settings, video mode and flip, the
 * previews in the window's lower pane, the calibration capture, the grid editing and the limit
 * texture. Each control does one thing through the Camera, Grid and preview API; the relay classes
 * call the static handlers at its end.
 */
public class MainFrame extends TogglePanel {

	/** Width of the previews, as the previews' own default. */
	private static final int PREVIEW_WIDTH = 512;

	/** The main window: binds the previews to its lower pane. */
	final SettingsCallback calibrationHandler;
	/** The camera the table's selected row shows; null with no row selected. */
	Camera selectedCamera;
	/** The selected camera's calibration view, where capture waits for a click. */
	CalibrationPreview cameraView;
	final JButton captureButton = new JButton("Capture");

	/** Cameras still to capture after the current one in a capture run. */
	private final List<Camera> captureQueue = new ArrayList<Camera>();
	/** The view toggle whose preview is shown, or null. */
	private JToggleButton viewButton;
	/** Set while the controls are filled from the camera, so their listeners set nothing. */
	private boolean updating;
	/** The grid offsets the spinners have applied so far. */
	private int gridX, gridY;
	/**
	 * The selected camera's modes, in the box's order. The box holds their texts, since
	 * VideoMode.equals ignores the pixel format and the box finds its items with equals.
	 */
	private final List<VideoMode> videoModes = new ArrayList<VideoMode>();
	/** The selected camera's mode that the controls and the calibration view were made for. */
	private VideoMode shownMode;

	private final JTable cameraTable = new JTable();
	private final JButton settingsButton = new JButton("Camera Settings...");
	private final JComboBox videoModeBox = new JComboBox();
	private final JCheckBox flipBox = new JCheckBox("Flip image");
	private final JToggleButton imageButton = new JToggleButton("Camera Image");
	private final JToggleButton undistortButton = new JToggleButton("Undistorted");
	private final JToggleButton calibrationButton = new JToggleButton("Calibration");
	private final JToggleButton editButton = new JToggleButton("Target Grid");
	private final JButton limitButton = new JButton("Set Limit");
	private final JButton passthroughButton = new JButton("Pass All");
	private final JButton stopButton = new JButton("Stop");
	private final JSpinner gridXSpinner = new JSpinner(new SpinnerNumberModel(0, -999, 999, 1));
	private final JSpinner gridYSpinner = new JSpinner(new SpinnerNumberModel(0, -999, 999, 1));
	private final JButton rotateButton = new JButton("Rotate Grid");
	private final JButton resetButton = new JButton("Reset Grid");
	private final JButton fitButton = new JButton("Fit Grid to Image");

	public MainFrame(SettingsCallback frame) {
		this.calibrationHandler = frame;
		initComponents();
		// The form's empty model gives way to the live camera list.
		cameraTable.setModel(new CameraListModel(TrackingCore.getInstance().getCameras()));
		cameraTable.getColumnModel().getColumn(1).setMaxWidth(30);
		cameraTable.getModel().addTableModelListener(new TableChangeRelay(this));
		cameraTable.getSelectionModel().addListSelectionListener(new SelectionChangeRelay(this));
		if (cameraTable.getRowCount() > 0) {
			cameraTable.setRowSelectionInterval(0, 0);
		} else {
			showCamera();
		}
		// The camera's own settings may change its mode: the shown panel then follows it.
		new Timer(500, evt -> {
			VideoMode mode = selectedCamera == null || !isShowing() ? null : selectedCamera.getVideoMode();
			if (mode != null && !sameMode(mode, shownMode)) {
				showCamera();
				showView(viewButton);
			}
		}).start();
	}

	private static boolean sameMode(VideoMode mode, VideoMode other) {
		return mode != null && mode.matchesShape(other) && mode.getPixelFormat() == other.getPixelFormat();
	}

	private void initComponents() {
		setOpaque(false);
		setLayout(new GridBagLayout());

		cameraTable.setModel(new CameraEditorModel(this, new Object[][] {}, new String[] {"Camera", ""}));
		cameraTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane tablePane = new JScrollPane(cameraTable);
		tablePane.setPreferredSize(new Dimension(220, 90));
		stopButton.setEnabled(false);
		gridXSpinner.setToolTipText("Moves the grid across the target, in grid cells");
		gridYSpinner.setToolTipText("Moves the grid down the target, in grid cells");
		calibrationButton.setToolTipText("Click a grid point and move it with the arrow keys (Shift, Ctrl: larger steps)");
		editButton.setToolTipText("Click the view, then move the grid with the arrow keys and rotate it with PgUp/PgDn");
		captureButton.setToolTipText("Click the calibration grid in each camera in use; Escape skips a camera");
		limitButton.setToolTipText("Builds the limit texture from the undistorted view");
		passthroughButton.setToolTipText("Clears the limit texture, so every pixel passes");

		int row = 0;
		row = section("Cameras", row);
		add(tablePane, cell(0, row++, 2));
		add(settingsButton, cell(0, row++, 2));
		add(new JLabel("Video mode"), cell(0, row, 1));
		add(videoModeBox, cell(1, row++, 1));
		add(flipBox, cell(0, row++, 2));
		row = section("View", row);
		add(imageButton, cell(0, row, 1));
		add(undistortButton, cell(1, row++, 1));
		add(calibrationButton, cell(0, row, 1));
		add(editButton, cell(1, row++, 1));
		row = section("Limit texture", row);
		add(limitButton, cell(0, row, 1));
		add(passthroughButton, cell(1, row++, 1));
		row = section("Calibration", row);
		add(captureButton, cell(0, row, 1));
		add(stopButton, cell(1, row++, 1));
		row = section("Grid", row);
		add(new JLabel("Move x"), cell(0, row, 1));
		add(gridXSpinner, cell(1, row++, 1));
		add(new JLabel("Move y"), cell(0, row, 1));
		add(gridYSpinner, cell(1, row++, 1));
		add(rotateButton, cell(0, row, 1));
		add(resetButton, cell(1, row++, 1));
		add(fitButton, cell(0, row++, 2));
		GridBagConstraints filler = cell(0, row, 2);
		filler.weighty = 1.0;
		add(new JLabel(), filler);

		settingsButton.addActionListener(new SettingsButtonRelay(this));
		imageButton.addActionListener(new ImageToggleRelay(this));
		undistortButton.addActionListener(new UndistortToggleRelay(this));
		gridXSpinner.addChangeListener(new GridXSpinnerRelay(this));
		gridYSpinner.addChangeListener(new GridYSpinnerRelay(this));
		stopButton.addActionListener(new StopButtonRelay(this));
		captureButton.addActionListener(new CaptureButtonRelay(this));
		calibrationButton.addActionListener(new CalibrationToggleRelay(this));
		fitButton.addActionListener(new FitGridButtonRelay(this));
		videoModeBox.addItemListener(new VideoModeBoxRelay(this));
		flipBox.addItemListener(new FlipBoxRelay(this));
		editButton.addActionListener(new EditToggleRelay(this));
		rotateButton.addActionListener(new RotateGridButtonRelay(this));
		resetButton.addActionListener(new ResetGridButtonRelay(this));
		limitButton.addActionListener(new LimitButtonRelay(this));
		passthroughButton.addActionListener(new PassthroughButtonRelay(this));
		cameraTable.addMouseListener(new TableClickRelay(this));
	}

	private int section(String title, int row) {
		JLabel label = new JLabel(title);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		GridBagConstraints c = cell(0, row, 2);
		c.insets = new Insets(8, 4, 2, 4);
		add(label, c);
		return row + 1;
	}

	private static GridBagConstraints cell(int x, int y, int width) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = width;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 1.0;
		c.insets = new Insets(2, 4, 2, 4);
		return c;
	}

	/**
	 * Table edits and selection changes: the selected row's camera becomes the selected camera,
	 * and the shown view follows it.
	 */
	private void onTableChange() {
		int row = cameraTable.getSelectedRow();
		Camera camera = row < 0 ? null : (Camera) cameraTable.getModel().getValueAt(row, 0);
		if (camera != selectedCamera) {
			selectedCamera = camera;
			showCamera();
			showView(viewButton);
		}
	}

	/**
	 * Fills the controls from the selected camera: its video modes, flip and a new calibration
	 * view; the grid spinners start again from 0.
	 */
	private void showCamera() {
		Camera camera = selectedCamera;
		updating = true;
		cameraView = camera == null ? null : new CalibrationPreview(camera);
		videoModeBox.removeAllItems();
		videoModes.clear();
		shownMode = camera == null ? null : camera.getVideoMode();
		if (camera != null) {
			for (Object mode : camera.getMarkers()) {
				videoModes.add((VideoMode) mode);
				videoModeBox.addItem(mode.toString());
				if (sameMode(shownMode, (VideoMode) mode)) {
					videoModeBox.setSelectedIndex(videoModes.size() - 1);
				}
			}
			flipBox.setSelected(camera.isFlipped());
		}
		updating = false;
		zeroSpinners();
		for (JComponent control : new JComponent[] {settingsButton, videoModeBox, flipBox, imageButton, undistortButton,
				calibrationButton, editButton, limitButton, passthroughButton, gridXSpinner, gridYSpinner, rotateButton,
				resetButton, fitButton}) {
			control.setEnabled(camera != null);
		}
	}

	/** The grid spinners count again from the grid as it is now. */
	private void zeroSpinners() {
		updating = true;
		gridXSpinner.setValue(0);
		gridYSpinner.setValue(0);
		gridX = gridY = 0;
		updating = false;
	}

	/**
	 * Shows the preview of a view toggle for the selected camera in the lower pane; null, or no
	 * selected camera, clears it.
	 */
	private void showView(JToggleButton button) {
		deselectToggles();
		viewButton = selectedCamera == null ? null : button;
		ViewSettings view = null;
		if (viewButton == imageButton) {
			view = new SessionPreview(selectedCamera, PREVIEW_WIDTH);
		} else if (viewButton == undistortButton) {
			view = new CameraPreview(selectedCamera, PREVIEW_WIDTH);
		} else if (viewButton == calibrationButton) {
			view = cameraView;
		} else if (viewButton == editButton) {
			view = new EditPreview(selectedCamera);
		}
		if (viewButton != null) {
			viewButton.setSelected(true);
		}
		calibrationHandler.bindSettings(view);
	}

	private void onViewToggle(JToggleButton button) {
		showView(button.isSelected() ? button : null);
	}

	/** Opens the selected camera's own settings (ViewRefreshTask) on the event thread. */
	private void onSettings() {
		EventQueue.invokeLater(new ViewRefreshTask(this));
	}

	private void onTableClick(MouseEvent evt) {
		// A double click on a camera opens its settings, as the settings button does.
		if (evt.getClickCount() == 2) {
			onSettings();
		}
	}

	private void onVideoMode(ItemEvent evt) {
		if (updating || selectedCamera == null || evt.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		selectedCamera.setVideoMode(videoModes.get(videoModeBox.getSelectedIndex()));
		shownMode = selectedCamera.getVideoMode();
		// The previews take their size from the video mode.
		cameraView = new CalibrationPreview(selectedCamera);
		showView(viewButton);
	}

	private void onFlip(ItemEvent evt) {
		if (!updating && selectedCamera != null) {
			selectedCamera.setFlipped(flipBox.isSelected());
		}
	}

	/**
	 * Starts a capture run: the selected camera first, then every other camera in use, in table
	 * order. CaptureTask waits for a click on each camera's calibration view.
	 */
	private void onCapture(ActionEvent evt) {
		if (selectedCamera == null) {
			return;
		}
		captureQueue.clear();
		List cameras = TrackingCore.getInstance().getCameras();
		int first = rowOf(selectedCamera);
		for (int i = 1; i < cameras.size(); i++) {
			Camera camera = (Camera) cameras.get((first + i) % cameras.size());
			if (camera.getRunning()) {
				captureQueue.add(camera);
			}
		}
		showView(calibrationButton);
		captureButton.setEnabled(false);
		stopButton.setEnabled(true);
		new Thread(new CaptureTask(this), "CaptureThread").start();
	}

	/**
	 * Ends the capture run: no further cameras, and a click still awaited is given up (as Escape
	 * does). CaptureTask calls it with a null event when the run is through.
	 */
	private void onStop(ActionEvent evt) {
		captureQueue.clear();
		stopButton.setEnabled(false);
		CalibrationPreview view = cameraView;
		if (view != null) {
			view.keyReleased(new KeyEvent(view, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		}
	}

	/**
	 * The next step of a capture run, on the capture thread: the next camera is selected and
	 * captured, or with none left the run finishes and the calibration view shows the result.
	 */
	final void continueCapture() {
		if (captureQueue.isEmpty()) {
			onStop(null);
			calibrationHandler.bindSettings(cameraView);
			return;
		}
		final int row = rowOf(captureQueue.remove(0));
		onEventThread(() -> {
			cameraTable.setRowSelectionInterval(row, row);
			showView(calibrationButton);
		});
		new CaptureTask(this).run();
	}

	/** The camera's row; by identity, as a camera's equals may hold it unequal to itself. */
	private static int rowOf(Camera camera) {
		List cameras = TrackingCore.getInstance().getCameras();
		for (int row = 0; row < cameras.size(); row++) {
			if (cameras.get(row) == camera) {
				return row;
			}
		}
		return -1;
	}

	private static void onEventThread(Runnable task) {
		if (EventQueue.isDispatchThread()) {
			task.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(task);
		} catch (InterruptedException | InvocationTargetException ex) {
			Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/** Applies a spinner's change as a shift of the grid, and puts it into tracking. */
	private void onGridMove(ChangeEvent evt) {
		int x = (Integer) gridXSpinner.getValue();
		int y = (Integer) gridYSpinner.getValue();
		if (!updating && selectedCamera != null) {
			selectedCamera.getGrid().shiftStart(x - gridX, y - gridY);
			selectedCamera.refreshGrid();
		}
		gridX = x;
		gridY = y;
	}

	private void onRotate(ActionEvent evt) {
		if (selectedCamera != null) {
			selectedCamera.getGrid().rotateRelations(1);
			selectedCamera.refreshGrid();
		}
	}

	private void onResetGrid(ActionEvent evt) {
		if (selectedCamera != null) {
			selectedCamera.getGrid().reset();
			selectedCamera.refreshGrid();
			zeroSpinners();
		}
	}

	private void onFitGrid(ActionEvent evt) {
		if (selectedCamera != null) {
			selectedCamera.getGrid().initialize(selectedCamera);
			selectedCamera.refreshGrid();
			zeroSpinners();
		}
	}

	private void onLimit(ActionEvent evt) {
		if (selectedCamera != null) {
			selectedCamera.requestLimitTexture();
		}
	}

	private void onPassthrough(ActionEvent evt) {
		if (selectedCamera != null) {
			selectedCamera.requestPassthrough();
		}
	}

	// Handlers the relay classes call

	static void onSettingsButton(MainFrame frame, ActionEvent evt) {
		frame.onSettings();
	}

	static void onImageToggle(MainFrame frame, ActionEvent evt) {
		frame.onViewToggle(frame.imageButton);
	}

	static void onUndistortToggle(MainFrame frame, ActionEvent evt) {
		frame.onViewToggle(frame.undistortButton);
	}

	static void onGridXChange(MainFrame frame, ChangeEvent evt) {
		frame.onGridMove(evt);
	}

	static void onGridYChange(MainFrame frame, ChangeEvent evt) {
		frame.onGridMove(evt);
	}

	static void onStopButton(MainFrame frame, ActionEvent evt) {
		frame.onStop(evt);
	}

	static void onCaptureButton(MainFrame frame, ActionEvent evt) {
		frame.onCapture(evt);
	}

	static void onCalibrationToggle(MainFrame frame, ActionEvent evt) {
		frame.onViewToggle(frame.calibrationButton);
	}

	static void onFitGridButton(MainFrame frame, ActionEvent evt) {
		frame.onFitGrid(evt);
	}

	static void onVideoModeChange(MainFrame frame, ItemEvent evt) {
		frame.onVideoMode(evt);
	}

	static void onFlipChange(MainFrame frame, ItemEvent evt) {
		frame.onFlip(evt);
	}

	static void onEditToggle(MainFrame frame, ActionEvent evt) {
		frame.onViewToggle(frame.editButton);
	}

	static void onRotateGridButton(MainFrame frame, ActionEvent evt) {
		frame.onRotate(evt);
	}

	static void onResetGridButton(MainFrame frame, ActionEvent evt) {
		frame.onResetGrid(evt);
	}

	static void onLimitButton(MainFrame frame, ActionEvent evt) {
		frame.onLimit(evt);
	}

	static void onPassthroughButton(MainFrame frame, ActionEvent evt) {
		frame.onPassthrough(evt);
	}

	static void onTableMouseClick(MainFrame frame, MouseEvent evt) {
		frame.onTableClick(evt);
	}

	static void onRowChange(MainFrame frame) {
		frame.onTableChange();
	}
}
