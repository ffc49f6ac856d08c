/*
 * Modal dialog that edits a UEyeCamera's resolution, frame rate, exposure and gain while it runs:
 * each slider's listener writes to the camera as soon as the slider moves, so Save and Cancel only
 * decide what happens afterwards. SliderScale objects map integer slider positions to real values.
 * A mode or fps change can alter the camera's frame-time and exposure ranges, so the fps and
 * exposure scales are rebuilt and their sliders moved back to the same value. Cancel restores the
 * frame rate and exposure read at construction; a resolution change first calls the ViewCallback's
 * onStop.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.domain.PixelFormat;
import dk.quanenor.bullseyelite.domain.VideoMode;
import dk.quanenor.bullseyelite.domain.ueye.AreaOfInterest;
import dk.quanenor.bullseyelite.domain.ueye.Range;
import dk.quanenor.bullseyelite.domain.ueye.UEyeCamera;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public final class CameraSettingsDialog extends JDialog {
	/**
	 * Package-private so the listener classes can read and write the camera directly through this
	 * field.
	 */
	final UEyeCamera camera;
	/**
	 * Read from the camera once, at construction. SettingsCancelListener writes both back, and
	 * SaveListener compares the current exposure with initialExposure. initialFps is 1/frame time,
	 * so a frame time of 0.02 gives 50.0.
	 */
	double initialFps, initialExposure;
	/**
	 * Replaced whenever the fps range may have changed, so FrameRateListener reads the field on
	 * every event and keeps no reference of its own.
	 */
	SliderScale fpsScale;
	/**
	 * Rebuilt by refreshExposureScale and read by ExposureListener on each slider event.
	 */
	SliderScale exposureScale;
	/**
	 * The width and height scales are built once from the area-of-interest ranges and never
	 * rebuilt; only this class uses them.
	 */
	private SliderScale heightScale;
	private SliderScale widthScale;
	/**
	 * Stays true until the constructor has placed every slider. While it is set, applyResolution
	 * returns at once, so positioning the width and height sliders does not change the video mode.
	 */
	private boolean initializing=true;
	/**
	 * May be null, and each use checks for that. It gets onStop before a resolution change and
	 * onStart from SaveListener.
	 */
	ViewCallback listener;
	
	/**
	 * Reads the current camera settings, builds the scales, then positions the sliders. All four
	 * scales must exist before the first slider is set: setting a slider fires its listener, those
	 * listeners end in updateLabels, and updateLabels reads every scale.
	 */
	public CameraSettingsDialog(UEyeCamera camera, ViewCallback listener) {
		this.camera=camera;
		this.listener=listener;
		// DEFAULT_MODALITY_TYPE is application-modal, so setVisible blocks the caller until Save,
		// Cancel or the window close disposes the dialog.
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		initialFps=1.0/camera.getFrameTime(); // fps is 1.0/frametime
		initialExposure=camera.getExposure();
		// The range is treated as frame times, so the bounds swap: the longest frame time gives
		// the lowest fps. With frame times from 0.01 to 0.5, minFps is 1/0.5 = 2 and maxFps is
		// 1/0.01 = 100.
		Range fpsRange=camera.getFpsRange();
		double minFps=1.0/fpsRange.getMax();
		double maxFps=1.0/fpsRange.getMin();
		// Steps of 0.1 fps; the range from 2 to 100 gives roughly 981 slider positions.
		fpsScale=new SliderScale(minFps, maxFps, 0.1);
		Range exposureRange=camera.getExposureRange();
		// Exposure steps of 0.0001, which updateLabels shows as 0.1ms.
		exposureScale=new SliderScale(exposureRange.getMin(), exposureRange.getMax(), 0.0001);
		// Creates the sliders and attaches their listeners; setSliderValue below needs the sliders
		// to exist.
		initComponents();
		AreaOfInterest aoi=camera.getAreaOfInterest();
		// The step comes from the camera's own range, so the slider offers only sizes on that
		// grid. For example, min 32, max 1920 and step 4 give (1920-32+4)/4 = 473 positions.
		widthScale=new SliderScale(aoi.getWidthRange().getMin(), aoi.getWidthRange().getMax(), aoi.getWidthRange().getStep());
		heightScale=new SliderScale(aoi.getHeightRange().getMin(), aoi.getHeightRange().getMax(), aoi.getHeightRange().getStep());
		// Frame rate is placed before exposure. Its listener sets the camera fps and may rebuild
		// the exposure scale, and the next line then puts the exposure slider back at
		// initialExposure in whatever scale is current.
		fpsScale.setSliderValue(frameRateSlider,initialFps);
		exposureScale.setSliderValue(exposureSlider, initialExposure);
		// These calls fire WidthListener and HeightListener, but applyResolution does nothing
		// while initializing is still true.
		widthScale.setSliderValue(widthSlider, aoi.getWidth());
		heightScale.setSliderValue(heightSlider, aoi.getHeight());
		// gainSlider keeps a new JSlider's default range of 0 to 100, so the camera gain is used
		// directly as the position, and the slider model clamps any gain outside that range.
		gainSlider.setValue(camera.getGain());
		// Cleared only after every slider is in place. The label refresh then replaces the
		// placeholder texts set in initComponents.
		initializing=false;
		updateLabels();
	}

	/**
	 * Called after the frame rate or resolution changes, because the camera's allowed exposure
	 * range is read again here. The current exposure must be read with the old scale before the
	 * scale is replaced; read afterwards, the same position would mean a different value. Example:
	 * old min 0.0001, position 50 gives 0.0051; with a new min of 0.0002 the slider moves to
	 * round((0.0051-0.0002)/0.0001) = 49. Moving the slider fires ExposureListener, which writes
	 * the value to the camera.
	 */
	final void refreshExposureScale() {
		// Refresh the exposure scale and adjust slider appropriately
		double exposure=exposureScale.toValue(exposureSlider.getValue());
		Range exposureRange=camera.getExposureRange();
		exposureScale=new SliderScale(exposureRange.getMin(), exposureRange.getMax(), 0.0001);
		exposureScale.setSliderValue(exposureSlider, exposure);
		updateLabels();
	}

	/**
	 * Converts each slider position through its scale to fill the value labels; gain is read from
	 * the camera rather than from the slider. Frame rate is rounded to one decimal, so 29.96
	 * becomes round(299.6)/10.0 = 30.0 fps.
	 */
	final void updateLabels() {
		double fps=Math.round(fpsScale.toValue(frameRateSlider.getValue())*10)/10.0;
		frameRateValueLabel.setText(fps + " fps");
		// Exposure is treated as seconds and shown in milliseconds with one decimal: 0.00563 gives
		// round(56.3) = 56, shown as 5.6ms.
		exposureValueLabel.setText(Math.round(exposureScale.toValue(exposureSlider.getValue())*10000)/10.0+"ms");
		// toValue returns a double, so widths and heights display as, for example, 1920.0px.
		widthValueLabel.setText(widthScale.toValue(widthSlider.getValue())+"px");
		heightValueLabel.setText(heightScale.toValue(heightSlider.getValue())+"px");
		gainValueLabel.setText("+" + camera.getGain() + "%");
	}
	
	/**
	 * Shared by WidthListener and HeightListener. It reads both sliders, because either one may
	 * have moved, and switches the camera to an 8-bit GREY video mode of that size.
	 */
	final void applyResolution()
	{
		if(!initializing) {
			// The cast drops any fraction of the scaled value.
			int width=(int)widthScale.toValue(widthSlider.getValue());
			int height=(int)heightScale.toValue(heightSlider.getValue());
			System.out.println("Setting new res: " + width + "x" + height);
			// onStop is called before the video mode changes. SaveListener calls onStart only when
			// the exposure differs from its initial value.
			if(listener!=null)
				listener.onStop();
			camera.setVideoMode(new VideoMode(width, height, 8, -1.0F, PixelFormat.GREY));
			// The fps is read with the old scale first. The scale is then rebuilt from the
			// frame-time range the new mode allows, and the slider is moved back to that fps; if
			// that fps is now out of range, the slider clamps the position.
			double fps = fpsScale.toValue(frameRateSlider.getValue());
			Range fpsRange=camera.getFpsRange();
			double minFps=1.0/fpsRange.getMax();
			double maxFps=1.0/fpsRange.getMin();
			fpsScale=new SliderScale(minFps, maxFps, 0.1);
			// Moving the slider fires FrameRateListener, which applies the fps and refreshes the
			// exposure. An unchanged position fires nothing, so refreshExposureScale is also
			// called explicitly below.
			fpsScale.setSliderValue(frameRateSlider, fps);
			updateLabels();		
			refreshExposureScale();
			updateLabels();		
		}
	}
	
    /**
     * Builds every component and GroupLayout and attaches the listeners. No slider value may be
     * set in this method: the listeners are already attached and would reach updateLabels before
     * widthScale and heightScale exist.
     */
    private void initComponents() {
        frameRatePanel = new JPanel();
        frameRateLabel = new JLabel();
        frameRateValueLabel = new JLabel();
        frameRateSlider = new JSlider();
        frameRateHelpLabel = new JLabel();
        exposurePanel = new JPanel();
        exposureLabel = new JLabel();
        exposureValueLabel = new JLabel();
        exposureSlider = new JSlider();
        exposureHelpLabel = new JLabel();
        gainPanel = new JPanel();
        gainLabel = new JLabel();
        gainValueLabel = new JLabel();
        gainSlider = new JSlider();
        gainHelpLabel = new JLabel();
        cancelButton = new JButton();
        saveButton = new JButton();
        resolutionPanel = new JPanel();
        widthLabel = new JLabel();
        heightLabel = new JLabel();
        heightValueLabel = new JLabel();
        heightSlider = new JSlider();
        widthSlider = new JSlider();
        widthValueLabel = new JLabel();

        // Closing from the window frame disposes the dialog without running SettingsCancelListener, so
        // frame rate and exposure stay as last set.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The value-label texts set in this method are placeholders; updateLabels overwrites them
        // at the end of the constructor.
        frameRateLabel.setText("Frame Rate");

        frameRateValueLabel.setText("5.6ms (180 fps)");

        frameRateSlider.setPaintTicks(true);
        // FrameRateListener writes the fps to the camera on every change event, including the
        // intermediate values of a drag.
        frameRateSlider.addChangeListener(new FrameRateListener(this));

        // The icon is loaded from the classpath root, and the help text is shown only as its
        // tooltip, rendered as HTML.
        frameRateHelpLabel.setIcon(new ImageIcon(getClass().getResource("/images/help.png"))); // NOI18N
        frameRateHelpLabel.setToolTipText("<html><body>" +
                "<h1>Framerate</h1>\n" +
                "<p>This controls how often the camera will take a picture.<br />\n" +
                "Setting this too high may strain the tracker or the client machine <br />\n" +
                "where the tracking info is sent - they may have trouble being able<br />\n" +
                "to process all the data in a timely manner. Setting it too low will make <br />\n" +
                " movements appear jerky and slow.<br /><br />\n" +
                "If the camera is a network camera there is also the risk that setting the<br />\n" +
                "framerate too high will saturate the network connection and make it start<br />\n" +
                "dropping frames. Make sure you have enough bandwidth to run it smoothly.\n" +
               "</body></html>");

        // Each setting panel uses the same arrangement: label and help icon at the left, the value
        // label pushed right by a stretchable gap, and a full-width slider underneath.
        GroupLayout frameRatePanelLayout = new GroupLayout(frameRatePanel);
        frameRatePanel.setLayout(frameRatePanelLayout);
        frameRatePanelLayout.setHorizontalGroup(
            frameRatePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(frameRatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(frameRatePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(frameRateSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, frameRatePanelLayout.createSequentialGroup()
                        .addComponent(frameRateLabel)
                        .addGap(0, 0, 0)
                        .addComponent(frameRateHelpLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 351, Short.MAX_VALUE)
                        .addComponent(frameRateValueLabel)))
                .addContainerGap())
        );
        // Label and value share a baseline; the help icon is aligned to the leading edge of that
        // row, and the slider follows with no gap.
        frameRatePanelLayout.setVerticalGroup(
            frameRatePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(frameRatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(frameRatePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(frameRatePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(frameRateLabel)
                        .addComponent(frameRateValueLabel))
                    .addComponent(frameRateHelpLabel))
                .addGap(0, 0, 0)
                .addComponent(frameRateSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(25, Short.MAX_VALUE))
        );

        exposureLabel.setText("Exposure Time");

        exposureValueLabel.setText("5.6ms");

        exposureSlider.setPaintTicks(true);
        // Like the frame-rate slider, every change event is written to the camera right away.
        exposureSlider.addChangeListener(new ExposureListener(this));

        exposureHelpLabel.setIcon(new ImageIcon(getClass().getResource("/images/help.png"))); // NOI18N
        exposureHelpLabel.setToolTipText("<html><body>" +
                        "<h1>Exposure</h1>\n" +
                        "<p>This setting controls the shutter speed of the camera - <br />\n" +
                        "how long the camera will collect light for each frame.<br /><br />\n" +
                        "A higher value enables the camera to see better in dark environments but will<br />\n" +
                        "also cause movements to be more blurred (which makes tracking hard on objects <br />\n" +
                        "that move quickly across the surface). Setting the value too low, on the other<br />\n" +
                        "hand, will cause the camera to return a more noisy image which is very dark - this <br />\n" +
                        "will make it hard for the tracker to correctly identify what is a tag and what is simply <br />\n" +
                        "noise.<br /><br />\n" +
                        "Most cameras will have their exposure time limited by the frame rate which is <br />\n" +
                        "ultimately limited by the pixel clock.\n" +
                       "</body></html>");

        // Same arrangement as the frame-rate panel, with a larger minimum gap before the value
        // label.
        GroupLayout exposurePanelLayout = new GroupLayout(exposurePanel);
        exposurePanel.setLayout(exposurePanelLayout);
        exposurePanelLayout.setHorizontalGroup(
            exposurePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(exposurePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(exposurePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(exposureSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, exposurePanelLayout.createSequentialGroup()
                        .addComponent(exposureLabel)
                        .addGap(0, 0, 0)
                        .addComponent(exposureHelpLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 384, Short.MAX_VALUE)
                        .addComponent(exposureValueLabel)))
                .addContainerGap())
        );
        exposurePanelLayout.setVerticalGroup(
            exposurePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(exposurePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(exposurePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(exposurePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(exposureLabel)
                        .addComponent(exposureValueLabel))
                    .addComponent(exposureHelpLabel))
                .addGap(0, 0, 0)
                .addComponent(exposureSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(15, Short.MAX_VALUE))
        );

        gainLabel.setText("Gain");

        gainValueLabel.setText("100%");

        gainSlider.setPaintTicks(true);
        // Gain changes go straight to camera.setGain, and Cancel does not restore them.
        gainSlider.addChangeListener(new GainListener(this));

        gainHelpLabel.setIcon(new ImageIcon(getClass().getResource("/images/help.png"))); // NOI18N
        gainHelpLabel.setToolTipText("<html><body>" +
                    "<h1>Gain Control</h1>\n" +
                    "<p>Some cameras have the ability to further improve their light sensitivy<br />\n" +
                    "by performing boosting in hardware. Using this feature in low-light scenarios\n" +
                    "can typically give a 4x improvement in sensitivity for a 10bit sensor and 16x for\n" +
                    "a 12 bit sensor. It may, however, also increase the amount of noise in the image.\n" +
                   "</body></html>");

        GroupLayout gainPanelLayout = new GroupLayout(gainPanel);
        gainPanel.setLayout(gainPanelLayout);
        // Unlike the other two setting panels, whose sliders start at width 0 and stretch, the
        // gain slider has a default width of 498.
        gainPanelLayout.setHorizontalGroup(
            gainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(gainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(gainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(gainSlider, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, gainPanelLayout.createSequentialGroup()
                        .addComponent(gainLabel)
                        .addGap(0, 0, 0)
                        .addComponent(gainHelpLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 433, Short.MAX_VALUE)
                        .addComponent(gainValueLabel)))
                .addContainerGap())
        );
        gainPanelLayout.setVerticalGroup(
            gainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(gainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(gainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(gainPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(gainLabel)
                        .addComponent(gainValueLabel))
                    .addComponent(gainHelpLabel))
                .addGap(0, 0, 0)
                .addComponent(gainSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(25, Short.MAX_VALUE))
        );

        cancelButton.setText("Cancel");
        // Cancel puts back only the frame rate and exposure; resolution and gain stay as last set.
        cancelButton.addActionListener(new SettingsCancelListener(this));

        saveButton.setText("Save");
        // Save writes nothing to the camera, which already holds the slider values. It may call
        // onStart and then disposes the dialog.
        saveButton.addActionListener(new SaveListener(this));

        widthLabel.setText("Width");

        // Both resolution sliders lead to applyResolution, which reads both values on each event;
        // unlike the other sliders, these two enable no ticks.
        widthSlider.addChangeListener(new WidthListener(this));

        widthValueLabel.setText("1920px");

        heightLabel.setText("Height");

        heightValueLabel.setText("1080px");

        heightSlider.addChangeListener(new HeightListener(this));

        // Width and height rows stack vertically: the label with its value right-aligned, then the
        // slider.
        GroupLayout resolutionPanelLayout = new GroupLayout(resolutionPanel);
        resolutionPanel.setLayout(resolutionPanelLayout);
        resolutionPanelLayout.setHorizontalGroup(
            resolutionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(resolutionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(resolutionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(heightSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(resolutionPanelLayout.createSequentialGroup()
                        .addComponent(widthLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(widthValueLabel))
                    .addComponent(widthSlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(resolutionPanelLayout.createSequentialGroup()
                        .addComponent(heightLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(heightValueLabel)))
                .addContainerGap())
        );
        resolutionPanelLayout.setVerticalGroup(
            resolutionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(resolutionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(resolutionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(widthLabel)
                    .addComponent(widthValueLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(widthSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(resolutionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(heightLabel)
                    .addComponent(heightValueLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(heightSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Resolution, frame rate, exposure and gain panels fill the width. Cancel and Save are
        // pushed right by a container gap of at least 380.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(frameRatePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(exposurePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(380, Short.MAX_VALUE)
                .addComponent(cancelButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveButton)
                .addContainerGap())
            .addComponent(gainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(resolutionPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Top to bottom: resolution, frame rate, exposure, then gain after a wider unrelated gap,
        // with the buttons held at the bottom by a stretchable gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(resolutionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(frameRatePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exposurePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(gainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // pack sizes the dialog to the preferred sizes these layouts compute.
        pack();
    }                        

    private JLabel exposureHelpLabel;
    private JLabel exposureLabel;
    private JPanel exposurePanel;
    /**
     * The exposure, frame-rate and gain sliders are package-private because the listener classes
     * read them directly; the width and height sliders stay private.
     */
    JSlider exposureSlider;
    private JLabel exposureValueLabel;
    private JLabel frameRateHelpLabel;
    private JLabel frameRateLabel;
    private JPanel frameRatePanel;
    JSlider frameRateSlider;
    private JLabel frameRateValueLabel;
    private JLabel gainHelpLabel;
    private JLabel gainLabel;
    private JPanel gainPanel;
    JSlider gainSlider;
    private JLabel gainValueLabel;
    private JLabel heightLabel;
    private JLabel heightValueLabel;
    private JSlider heightSlider;
    private JButton cancelButton;
    private JLabel widthLabel;
    private JPanel resolutionPanel;
    private JButton saveButton;
    private JLabel widthValueLabel;
    private JSlider widthSlider;
}
