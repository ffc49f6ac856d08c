/*
 * Side control panel of the tracker window: it builds its buttons and labels, wires each to a
 * listener that holds this panel, and keeps a status label refreshed. Listeners use the
 * package-visible buttons and the SettingsCallback frame to swap settings views in and out. A
 * background thread started by the constructor never changes Swing components directly. It queues
 * a BootingStatusTask once, then a TrackingStatusTask every 1.5 seconds, on the event thread. The
 * background image is loaded on first paint and drawn beneath the children.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.Graphics;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class ControlPanel extends TogglePanel implements Runnable {

	/**
	 * Receives view-switching requests from the toggle listeners. It is assigned after
	 * initComponents, but listeners read it only when an action fires, after the constructor has
	 * returned.
	 */
	final SettingsCallback frame;
	String savedSaveButtonText;      // Original text of the save configuration button
	/**
	 * Loaded by paintComponent on first paint and reused after that; it is null until then.
	 */
	private ImageIcon backgroundIcon;


    /** Creates new form ControlPanel */
    public ControlPanel(SettingsCallback frame) {
    	// Both fields start null: savedSaveButtonText is filled by the first save click, and
    	// backgroundIcon by the first paint.
    	this.savedSaveButtonText = null;
    	this.backgroundIcon = null;
        initComponents();
        this.frame = frame;
        // The status thread starts last, once the components it updates exist and the frame field
        // is set.
        new Thread(this).start();
    }

    /**
     * Body of the status thread. It shows the booting message, waits 1.5 s, then loops with no
     * exit condition, queuing a status refresh every 1.5 s. Each update goes through invokeLater
     * because Swing components must only be changed on the event thread. An interrupt during
     * either sleep is logged and the thread carries on.
     */
    @Override
    public void run() {
    	SwingUtilities.invokeLater(new BootingStatusTask(this));
        try {
            Thread.sleep(1500);
        } catch (InterruptedException ex) {
            Logger.getLogger(ControlPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Refresh the status label periodically
        while(true) {
            // A fresh task is queued on each pass; it reads TrackingCore's figures at the moment
            // it runs on the event thread.
            SwingUtilities.invokeLater(new TrackingStatusTask(this));
        	
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
                Logger.getLogger(ControlPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        spacerPanel = new javax.swing.JPanel();
        showVideoButton = new javax.swing.JToggleButton();
        exitButton = new javax.swing.JButton();
        versionLabel = new javax.swing.JLabel();
        cameraButton = new javax.swing.JToggleButton();
        trackingButton = new javax.swing.JToggleButton();
        saveButton = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();
        networkButton = new javax.swing.JToggleButton();
        hideInTrayButton = new javax.swing.JButton();

        javax.swing.GroupLayout spacerPanelLayout = new javax.swing.GroupLayout(spacerPanel);
        spacerPanel.setLayout(spacerPanelLayout);
        spacerPanelLayout.setHorizontalGroup(
            spacerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        spacerPanelLayout.setVerticalGroup(
            spacerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        // The grey colour is not filled because the panel is non-opaque. paintComponent draws the
        // background image instead, and the parent shows through elsewhere.
        setBackground(new java.awt.Color(190, 190, 190));
        setOpaque(false);

        showVideoButton.setText("Show Video");
        showVideoButton.addActionListener(new ShowVideoListener(this));

        exitButton.setText("Exit");
        exitButton.addActionListener(new ExitListener(this));

        versionLabel.setForeground(new java.awt.Color(134, 144, 147));
        // The Implementation-Version comes from the jar manifest. When it is absent, as when
        // running from unpacked classes, the label reads "BullsEye Tracker CUSTOM"; otherwise a
        // version of 42 gives "BullsEye Tracker r42".
        versionLabel.setText("BullsEye Tracker " +
        	(this.getClass().getPackage().getImplementationVersion() == null ?
            	"CUSTOM" :
            	"r" + this.getClass().getPackage().getImplementationVersion()
            )
        );
        versionLabel.addMouseListener(new LabelClickListener(this));

        // Icons are loaded from the classpath root; getResource returns null when an image is not
        // packaged.
        cameraButton.setIcon(new ImageIcon(this.getClass().getResource("/images/icon_camera.png")));
        cameraButton.setText("Configure Cameras");
        cameraButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        cameraButton.addActionListener(new ConfigureCamerasListener(this));

        trackingButton.setIcon(new ImageIcon(this.getClass().getResource("/images/icon_tracking.png")));
        trackingButton.setText("Configure Tracking");
        trackingButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        trackingButton.addActionListener(new ConfigureTrackingListener(this));

        saveButton.setText("Save Configuration");
        saveButton.addActionListener(new SaveConfigurationListener(this));

        statusLabel.setText("StatusInfo here");

        networkButton.setIcon(new ImageIcon(this.getClass().getResource("/images/icon_network.png")));
        networkButton.setText("Configure Network");
        networkButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        networkButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        networkButton.addActionListener(new NetworkConfigListener(this));

        hideInTrayButton.setText("Hide in Tray");
        hideInTrayButton.addActionListener(new HideInTrayListener(this));


        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // All controls share one leading column and stretch to the same width. cameraButton's
        // preferred width of 208 makes the column at least that wide, and the version label keeps
        // its natural size with a flexible gap after it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(showVideoButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(statusLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cameraButton, javax.swing.GroupLayout.DEFAULT_SIZE, 208, Short.MAX_VALUE)
                    .addComponent(trackingButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(networkButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(saveButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(exitButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(hideInTrayButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(versionLabel)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertical order is: video toggle, three configuration toggles, save, tray, exit, status,
        // version. Fixed 18-pixel gaps separate the groups, and the gap before the status label
        // (preferred 25) is the one that grows, pushing status and version to the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(showVideoButton)
                .addGap(18, 18, 18)
                .addComponent(cameraButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(trackingButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(networkButton)
                .addGap(18, 18, 18)
                .addComponent(saveButton)
                .addGap(18, 18, 18)
                .addComponent(hideInTrayButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exitButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 25, Short.MAX_VALUE)
                .addComponent(statusLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(versionLabel)
                .addContainerGap())
        );
    }


    /**
     * Package-visible so the listeners and status tasks in this package can read and change them
     * directly.
     */
    javax.swing.JToggleButton cameraButton;
    javax.swing.JToggleButton showVideoButton;

    private javax.swing.JPanel spacerPanel;
    private javax.swing.JButton exitButton;
    private javax.swing.JButton hideInTrayButton;
    private javax.swing.JLabel versionLabel;
    javax.swing.JToggleButton networkButton;
    javax.swing.JButton saveButton;
    javax.swing.JLabel statusLabel;
    javax.swing.JToggleButton trackingButton;


	/**
	 * The image is drawn at the top-left corner before super.paintComponent, so the panel's own
	 * painting and its children appear above it. Because the panel is non-opaque, super does not
	 * fill over the image.
	 */
	@Override 
	protected void paintComponent(Graphics g) {
		if (this.backgroundIcon == null)
			this.backgroundIcon = new ImageIcon(this.getClass().getResource("/images/bg.png"));
			
		g.drawImage(this.backgroundIcon.getImage(), 0, 0, this);
	    super.paintComponent(g);
	}

}
