/*
 * Debug window that previews the image of one tracker extractor and shows the tracker's tick rate
 * in its title. The constructor registers the frame with the tracker and fills the combo box with
 * "None" plus each tracker pass. The selection listener stores the chosen extractor in the
 * package-visible extractor field. isActive reads that field on every tick to refresh the preview,
 * and the save listener reads it to write a PNG. Closing the window disposes it, and from then on
 * isActive returns false.
 */
package dk.quanenor.bullseyelite;

import dk.quanenor.bullseyelite.domain.Bundle;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.gl.Extractor;
import dk.quanenor.render.RenderException;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;

public class BullsEyeFrame extends javax.swing.JFrame implements TrackerListener {

	/**
	 * Timing state for the title rate, where -1 means "not measured yet": lastFrameTime is in
	 * milliseconds, lastFps holds the previous interval's rate and smoothedFps holds the running
	 * average.
	 */
	private long lastFrameTime = -1;
    private double lastFps = -1;
    private double smoothedFps = -1;
    /**
     * Weight given to the newest rate in the exponential average, so each tick keeps 80% of the
     * previous average.
     */
    private double smoothingFactor = 0.2;
    
    /**
     * Currently selected extractor, or null for "None". ExtractorSelectionListener writes it, and
     * isActive and SaveImageListener read it.
     */
    Extractor extractor;
    
    /**
     * Creates new form BullsEyeFrame
     */
    public BullsEyeFrame()
    {
        initComponents();
        
        TrackingCore.getInstance().getTracker().addListener(this);
        
        // Replaces the placeholder items from initComponents. "None" goes in first, so the box
        // starts on an entry that the selection listener turns into a null extractor.
        extractorBox.removeAllItems();
        extractorBox.addItem("None");
        
        // Each tracker pass becomes an item. The box shows it through toString and hands the
        // object itself back to the selection listener.
        for (Extractor extractor : TrackingCore.getInstance().getTracker().getPasses())
			extractorBox.addItem(extractor);

        imageLabel.setText("Choose an extractor from the drop down above");
        
        this.setVisible(true);
    }

    @Override
    public final void onTrackingEvent(final Bundle bundle)
    {
        //No op
    }

    /**
     * Runs once per tracker tick. It measures the interval, updates the title, redraws the preview
     * and returns false once the window is disposed, so the tracker drops it.
     */
    @Override
    public final boolean isActive()
    {
        long currentFrameTime = System.currentTimeMillis();
        // The first tick only records the time, because a rate needs two timestamps.
        if (lastFrameTime != -1)
        {
            // Ticks per second from the millisecond gap; for example, ticks 40 ms apart give 1.0 /
            // 40 * 1000 = 25.
            double currentFrameFps = 1.0 / (currentFrameTime - lastFrameTime) * 1000;
            // The second tick seeds both averages and leaves the title unchanged.
            if (lastFps == -1)
            {
                lastFps = currentFrameFps;
                smoothedFps = currentFrameFps;
            }
            else
            {
                // Blends the previous interval's rate with the running average. For example,
                // lastFps 25 and smoothedFps 20 give 0.2 * 25 + 0.8 * 20 = 21, shown as "21.00".
                // The current interval's rate only enters this blend on the next tick, through
                // lastFps.
                double avg = (lastFps * smoothingFactor) + (smoothedFps * (1.0 - smoothingFactor));
                this.setTitle("BullsEyeDebug: " + String.format("%.2f", avg) + "ticks/sec");
                smoothedFps = avg;
                lastFps = currentFrameFps;
            }
        }
        lastFrameTime = currentFrameTime;
        
        // With no extractor the label keeps its instruction text. Once an image arrives the text
        // is cleared so only the icon shows, and a failed render leaves the previous icon in
        // place.
        if (extractor != null)
        	try {
				imageLabel.setIcon(new ImageIcon(extractor.getImage()));
				imageLabel.setText("");
			} catch (RenderException e) {
				//swallow
			}
        
        return isDisplayable();
    }

    /*
     * This method is called from within the constructor to
     * initialize the form.
     */
     @SuppressWarnings("unchecked")
     private void initComponents() {

        previewPanel = new javax.swing.JPanel();
        scrollPane = new javax.swing.JScrollPane();
        imageLabel = new javax.swing.JLabel();
        extractorBox = new javax.swing.JComboBox();
        infoLabel = new javax.swing.JLabel();
        saveButton = new javax.swing.JButton();

        infoLabel.setText("jLabel2");

        // Closing only disposes this window, so the process keeps running. The disposed state is
        // what isActive reports back to the tracker.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Placeholder items, which the constructor clears and replaces with the real entries.
        extractorBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        // The listener is attached before the constructor refills the box, so those additions also
        // pass through it.
        extractorBox.addItemListener(new ExtractorSelectionListener(this));

        previewPanel.setBackground(new java.awt.Color(204, 204, 204));

        imageLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        imageLabel.setText("jLabel1");
        // The label sits in a scroll pane, so a preview larger than the 802 by 424 default area
        // can be scrolled.
        scrollPane.setViewportView(imageLabel);

        javax.swing.GroupLayout previewPanelLayout = new javax.swing.GroupLayout(previewPanel);
        previewPanel.setLayout(previewPanelLayout);
        previewPanelLayout.setHorizontalGroup(
            previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 802, Short.MAX_VALUE)
        );
        previewPanelLayout.setVerticalGroup(
            previewPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 424, Short.MAX_VALUE)
        );

        saveButton.setText("Save");
        saveButton.addActionListener(new SaveImageListener(this));
        
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(previewPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                       .addComponent(extractorBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(saveButton)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(extractorBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(saveButton))
                .addGap(18, 18, 18)
                .addComponent(previewPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    // Variables declaration
    private javax.swing.JLabel imageLabel;
    /**
     * Package-visible so ExtractorSelectionListener can read the current selection.
     */
    JComboBox extractorBox;
    private javax.swing.JLabel infoLabel;
    private javax.swing.JPanel previewPanel;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JButton saveButton;
    // End of variables declaration
}
