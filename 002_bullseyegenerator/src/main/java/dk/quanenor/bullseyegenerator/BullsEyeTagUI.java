/*
 * Main window of the bullseye tag generator. Sliders for pixel size, ring count, segment length,
 * tag ID and angle sit on the left, and a rendered preview fills the right. Each slider's listener
 * calls refresh, which builds a fresh BullseyeTag from the three shape sliders, caps the ID slider
 * at that tag's capacity, renders the selected ID at the chosen angle, and writes the shape and ID
 * values to ConfigStore. initComponents reads those values back at start, so the window reopens
 * with its last settings. SaveSetListener reads the generator field, so it gets whatever the most
 * recent refresh built.
 */
package dk.quanenor.bullseyegenerator;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;

public class BullsEyeTagUI extends javax.swing.JFrame {

    /**
     * Replaced by every refresh and never updated in place, so it always matches the slider values
     * of the latest refresh.
     */
    BullseyeTag generator;

	/**
	 * Holds the tag count label's original "%d" pattern; it stays null until the first refresh
	 * captures it.
	 */
	private String setLabelFormat = null;

    /**
     * The order matters. The sliders must exist before refresh reads them, and refresh must set
     * the preview icon before pack so that the frame is sized around the rendered image.
     */
    public BullsEyeTagUI() {
        initComponents();
        // This first refresh also assigns generator, so the Save Set button never finds it unset
        // once the constructor has returned.
        this.refresh();
        // The pack at the end of initComponents ran before any icon existed; this second pack
        // accounts for the preview image's size.
        this.pack();
        this.setVisible(true);
    }

    // Creates the controls, restores their stored values and lays them out
    private void initComponents() {
        angleSlider = new JSlider();
        controlPanel = new JPanel();
        pixelSizeSlider = new JSlider();
        layerCountSlider = new JSlider();
        segmentLengthSlider = new JSlider();
        saveSetButton = new JButton();
        tagCountLabel = new JLabel();
        tagIdSlider = new JSlider();
        tagNameLabel = new JLabel();
        resolutionLabel = new JLabel();
        ringsLabel = new JLabel();
        ringsHelpLabel = new JLabel();
        resolutionHelpLabel = new JLabel();
        segmentLengthLabel = new JLabel();
        segmentLengthHelpLabel = new JLabel();
        previewTagIdLabel = new JLabel();
        saveTagButton = new JButton();
        previewLabel = new JLabel();

        // Angle is in whole degrees from 0 to 360, and refresh converts it to radians.
        angleSlider.setMaximum(360);
        angleSlider.setValue(0);
        // The angle is never written to ConfigStore, so every start opens at 0 degrees.
        angleSlider.addChangeListener(new AngleListener(this));

        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Each RGB component is out of 255, so this is almost black.
        setBackground(new Color(1, 1, 1));

        controlPanel.setBackground(new Color(226, 232, 254));

        pixelSizeSlider.setMaximum(200);
        pixelSizeSlider.setPaintLabels(true);
        // Restored before the listener is attached, so the restore does not run refresh. An early
        // refresh would save the other sliders' not yet restored values over the stored ones. A
        // missing key stores and uses 82.
        pixelSizeSlider.setValue(ConfigStore.getInstance().getIntOrDefault("pixelSize", 82));
        pixelSizeSlider.addChangeListener(new PixelSizeListener(this));
        // Any bound property change on this slider, not only its value, also triggers a full
        // refresh.
        pixelSizeSlider.addPropertyChangeListener(new PropertyListener(this));

        layerCountSlider.setMaximum(10);
        layerCountSlider.setMinimum(1);
        layerCountSlider.setMinorTickSpacing(1);
        layerCountSlider.setPaintLabels(true);
        layerCountSlider.setPaintTicks(true);
        // The default is 1 ring. A stored value outside 1 to 10 is clamped into range by the
        // slider's model.
        layerCountSlider.setValue(ConfigStore.getInstance().getIntOrDefault("layerCount", 1));
        layerCountSlider.addChangeListener(new LayerListener(this));

        segmentLengthSlider.setMaximum(200);
        segmentLengthSlider.setMinimum(5);
        segmentLengthSlider.setPaintLabels(true);
        // Range 5 to 200 with default 39. As with the other sliders, the value is set before the
        // listener is added.
        segmentLengthSlider.setValue(ConfigStore.getInstance().getIntOrDefault("segmentLength", 39));
        segmentLengthSlider.addChangeListener(new SegmentListener(this));

        saveSetButton.setText("Save Set");
        saveSetButton.addActionListener(new SaveSetListener(this));

        // This text is a format pattern, not a display string; the first refresh captures it and
        // replaces it with the count.
        tagCountLabel.setText("%d tags in set:");

        // The maximum is only provisional and wide enough for any stored ID. The first refresh
        // resets it to capacity - 1.
        tagIdSlider.setMaximum(Integer.MAX_VALUE);
        tagIdSlider.setPaintLabels(true);
        // The stored ID, or 42, is kept here and clamped later when refresh lowers the maximum to
        // capacity - 1.
        tagIdSlider.setValue(ConfigStore.getInstance().getIntOrDefault("selectedID", 42));
        tagIdSlider.addChangeListener(new TagIdListener(this));

        tagNameLabel.setText("Id");

        resolutionLabel.setText("Resolution");

        ringsLabel.setText("Rings");

        // The leading slash resolves the image from the classpath root, not relative to this
        // class's package.
        ringsHelpLabel.setIcon(new ImageIcon(getClass().getResource("/images/help.png")));
        // Text beginning with <html> is rendered by Swing as HTML, which gives the tooltip its
        // heading and line breaks.
        ringsHelpLabel.setToolTipText("<html><body>\n<h1>Rings</h1>\n<p>More rings allow for more information (higher tag IDs) but also makes <br/>\nthe tag harder to track. Typically 1 or 2 rings is enough to store the information<br/>\nneeded for a particular application.\n</body></html>");

        resolutionHelpLabel.setIcon(new ImageIcon(getClass().getResource("/images/help.png")));
        resolutionHelpLabel.setToolTipText("<html><body>\n<h1>Resolution</h1>\nThis controls what size the generator will use when generating the tags.<br /><br />\nFor print: just use the highest resolution.\n</body></html>");

        segmentLengthLabel.setText("Ring Segment Length");

        segmentLengthHelpLabel.setIcon(new ImageIcon(getClass().getResource("/images/help.png")));
        segmentLengthHelpLabel.setToolTipText("<html><body>\n<h1>Segment Length</h1>\nEach information segment in the tag has a certain length - <br />\nthe longer the segments the easier it is to read them.<br /><br />\nBy making the segments smaller it is possible to encode more <br />\ninformation (higher tag IDs) into the tags but this also makes it <br />\nharder for the tracker to track the correct IDs.\n</body></html>");

        previewTagIdLabel.setText("Preview Tag ID");

        saveTagButton.setText("Save Tag");
        saveTagButton.addActionListener(new SaveTagListener(this));

        // All controls go in one leading-aligned column. The sliders stretch to the column width,
        // each help icon sits directly after its label, and Save Set is fixed at 104 px with Save
        // Tag pushed to the right by a gap of at least 58 px.
        GroupLayout controlPanelLayout = new GroupLayout(controlPanel);
        controlPanel.setLayout(controlPanelLayout);
        controlPanelLayout.setHorizontalGroup(
            controlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(controlPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(controlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pixelSizeSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(layerCountSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(segmentLengthSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(tagCountLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(tagIdSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(angleSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(controlPanelLayout.createSequentialGroup()
                        .addGroup(controlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(previewTagIdLabel)
                            .addGroup(controlPanelLayout.createSequentialGroup()
                                .addComponent(ringsLabel)
                                .addGap(0, 0, 0)
                                .addComponent(ringsHelpLabel))
                            .addGroup(controlPanelLayout.createSequentialGroup()
                                .addComponent(resolutionLabel)
                                .addGap(0, 0, 0)
                                .addComponent(resolutionHelpLabel))
                            .addGroup(controlPanelLayout.createSequentialGroup()
                                .addComponent(segmentLengthLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(segmentLengthHelpLabel))
                            .addComponent(tagNameLabel))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(controlPanelLayout.createSequentialGroup()
                        .addComponent(saveSetButton, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 58, Short.MAX_VALUE)
                        .addComponent(saveTagButton)))
                .addContainerGap())
        );
        // Top to bottom: resolution, rings, segment length, tag count, name, preview ID, ID
        // slider, angle slider, buttons. The 334 px bottom gap keeps the controls packed at the
        // top.
        controlPanelLayout.setVerticalGroup(
            controlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(controlPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(controlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(resolutionHelpLabel)
                    .addComponent(resolutionLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pixelSizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(controlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(ringsHelpLabel)
                    .addComponent(ringsLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(layerCountSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(controlPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(segmentLengthLabel)
                    .addComponent(segmentLengthHelpLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(segmentLengthSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tagCountLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tagNameLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(previewTagIdLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tagIdSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(angleSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(controlPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveSetButton)
                    .addComponent(saveTagButton))
                .addContainerGap(334, Short.MAX_VALUE))
        );

        // JLabel does not paint its background unless opaque, which is why setOpaque follows. The
        // dark fill frames the rendered tag.
        previewLabel.setBackground(new Color(1, 1, 1));
        previewLabel.setHorizontalAlignment(JLabel.CENTER);
        previewLabel.setOpaque(true);

        // The control panel keeps its preferred width on the left, and the preview takes the
        // remaining width (preferred 590 px). Both stretch to the full frame height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(controlPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(previewLabel, GroupLayout.DEFAULT_SIZE, 590, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(controlPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(previewLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * Called by the constructor and by every slider listener, so it runs on each slider step and
     * redoes all work each time: generator, preview, labels and saved settings.
     */
    final void refresh() {
        // A new generator per call, built from pixel size, ring count and segment length in that
        // order.
        generator = new BullseyeTag(pixelSizeSlider.getValue(), layerCountSlider.getValue(), segmentLengthSlider.getValue());
        // IDs run from 0 to capacity - 1, and the slider's model clamps a larger current value
        // down. When the capacity changes, this call itself fires TagIdListener, so refresh runs
        // once nested. The inner call sets the same maximum, which fires nothing, and completes a
        // full update before this outer call carries on.
        tagIdSlider.setMaximum(generator.capacity() - 1);
        // Degrees to radians. For example, a slider value of 90 gives about 1.5708.
        double angle = Math.toRadians(angleSlider.getValue());
        // The ID is read after setMaximum, so it already lies within the new capacity.
        BufferedImage image = generator.renderTag(tagIdSlider.getValue(), angle);
        previewLabel.setIcon(new ImageIcon(image));
		// The pattern must be kept the first time, because the next line overwrites the label text
		// and the "%d" is gone after that.
		if(setLabelFormat == null) setLabelFormat = tagCountLabel.getText();
		// If capacity() returned 64, the label would read "64 tags in set:".
		tagCountLabel.setText(String.format(setLabelFormat, generator.capacity()));
		
        // Each putInt saves the whole config file, so one slider step rewrites the file several
        // times.
        ConfigStore.getInstance().putInt("pixelSize", pixelSizeSlider.getValue());
        ConfigStore.getInstance().putInt("layerCount", layerCountSlider.getValue());
        ConfigStore.getInstance().putInt("segmentLength", segmentLengthSlider.getValue());
        ConfigStore.getInstance().putInt("selectedID", tagIdSlider.getValue());

        // With pixel size 82, 1 ring, segment length 39 and ID 42, this reads "bullseye-82-1-39
        // (tag #42)".
        tagNameLabel.setText("bullseye-" + pixelSizeSlider.getValue() + "-" + layerCountSlider.getValue() + "-" + segmentLengthSlider.getValue()
                + " (tag #" + tagIdSlider.getValue() + ")");
    }

    /**
     * Second entry point. It hands window creation to the Swing event dispatch thread through
     * AppLauncher.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new AppLauncher());
    }
    private javax.swing.JSlider angleSlider;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JSlider layerCountSlider;
    private javax.swing.JSlider pixelSizeSlider;
    private javax.swing.JLabel previewLabel;
    private javax.swing.JLabel previewTagIdLabel;
    private javax.swing.JLabel resolutionHelpLabel;
    private javax.swing.JLabel resolutionLabel;
    private javax.swing.JLabel ringsHelpLabel;
    private javax.swing.JLabel ringsLabel;
    private javax.swing.JButton saveSetButton;
    private javax.swing.JButton saveTagButton;
    private javax.swing.JLabel segmentLengthHelpLabel;
    private javax.swing.JLabel segmentLengthLabel;
    private javax.swing.JSlider segmentLengthSlider;
    private javax.swing.JLabel tagCountLabel;
    // Package-private so that SaveTagListener can read the previewed id.
    javax.swing.JSlider tagIdSlider;
    private javax.swing.JLabel tagNameLabel;
    // End of variables declaration//GEN-END:variables
}
