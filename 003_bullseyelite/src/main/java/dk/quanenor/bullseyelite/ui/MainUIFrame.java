/*
 * Main tracker window with three areas: a control column, a side column for the active settings
 * panel, and a content area split into upper and lower panes. Through SettingsCallback,
 * ControlPanel's listeners drive it. Each show method resets all areas and puts a freshly built
 * panel in the side column. attachPanel fills the upper pane, and bindSettings fills the lower
 * pane and registers the ViewSettings as current. Every change ends in repackAndRepaint, which
 * resizes the window to fit unless packSuppressed is set.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.bullseyelite.ui.preview.ViewSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

/**
 * The main UI frame class
 */
public class MainUIFrame extends javax.swing.JFrame implements SettingsCallback {
	
	/**
	 * When true, content changes repaint without pack, so the window keeps its current size. The
	 * frame passes itself to WindowStateListener, which can reach this package field.
	 */
	boolean packSuppressed;

	/**
	 * Create a new MainFrame and initialize it.
	 */
    public MainUIFrame() {
        initComponents();
        // Creating the ControlPanel also starts its status thread.
        this.controlHolder.add(new ControlPanel(this));

        repaint();
        this.pack();
        
        // Registers this frame with the TrackingCore singleton once the layout is packed.
        TrackingCore.getInstance().setFrame(this);
        
        // Disable ToolTips delay
        ToolTipManager.sharedInstance().setInitialDelay(0);
        // Tooltips appear at once and stay up for 99990 ms, about 100 seconds.
        ToolTipManager.sharedInstance().setDismissDelay(99990);

        try {
            // If reading the icon fails, the error is logged and the window keeps its default
            // icon.
            this.setIconImage(ImageIO.read(getClass().getResource("/images/icon.png")));
        } catch (IOException ex) {
            Logger.getLogger(MainUIFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        this.packSuppressed = false;
        addWindowStateListener(new WindowStateListener(this));
    }


    
    /**
     * Launch the UI application
     * 
     * @param args The args -- not used
     */
    public static void main(String args[]) {
        // Construction is queued on the event thread so that all Swing setup happens there.
        java.awt.EventQueue.invokeLater(new MainFrameLauncher());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        controlHolder = new javax.swing.JPanel();
        sidePanel = new javax.swing.JPanel();
        contentArea = new BackgroundPanel(this);
        upperPane = new javax.swing.JPanel();
        lowerPane = new javax.swing.JPanel();

        // Clicking the close button leaves the frame open; WindowCloseListener receives the event
        // instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("BullsEye Tracker");
        addWindowListener(new WindowCloseListener(this));
        getContentPane().setLayout(new GridBagLayout());

        controlHolder.setBackground(new java.awt.Color(235, 236, 254));
        controlHolder.setLayout(new java.awt.GridLayout(1, 0));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // These tiny weights against the content area's 0.9999999 give almost all extra width to
        // the content area. Both side columns keep their preferred widths and fill the full
        // height.
        gridBagConstraints.weightx = 0.0000001;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(controlHolder, gridBagConstraints);

        sidePanel.setBackground(new java.awt.Color(222, 222, 254));
        sidePanel.setLayout(new java.awt.GridLayout(1, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.0000001;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(sidePanel, gridBagConstraints);

        contentArea.setOpaque(false);
        contentArea.setLayout(new javax.swing.BoxLayout(contentArea, javax.swing.BoxLayout.PAGE_AXIS));

        upperPane.setBackground(new java.awt.Color(224, 125, 26));
        upperPane.setOpaque(false);
        upperPane.setLayout(new javax.swing.BoxLayout(upperPane, javax.swing.BoxLayout.LINE_AXIS));
        contentArea.add(upperPane);

        lowerPane.setBackground(new java.awt.Color(243, 243, 254));
        lowerPane.setOpaque(false);
        lowerPane.setLayout(new javax.swing.BoxLayout(lowerPane, javax.swing.BoxLayout.LINE_AXIS));
        contentArea.add(lowerPane);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.9999999;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(contentArea, gridBagConstraints);

        pack();
    }


    private javax.swing.JPanel controlHolder;
    private javax.swing.JPanel upperPane;
    private javax.swing.JPanel lowerPane;
    private javax.swing.JPanel contentArea;
    private javax.swing.JPanel sidePanel;

	@Override
	public final void reset() {
		// bindSettings(null) also clears ViewSettings' current value, so a reset leaves no view
		// registered.
		this.bindSettings(null);
		this.sidePanel.removeAll();
		this.lowerPane.removeAll();
		this.upperPane.removeAll();
		this.repackAndRepaint();
	}

	@Override
	public final void showCameraSettings() {
		// reset empties all three areas first, so only the new panel remains; a new instance is
		// built on every call.
		this.reset();
        this.sidePanel.add(new MainFrame(this));
        this.repackAndRepaint();
	}

	@Override
	public final void showTrackingSettings() {
		this.reset();
        this.sidePanel.add(new TrackerSettingsPanel(this));
        this.repackAndRepaint();
	}

	@Override
	public final void attachPanel(JPanel panel) {
		this.upperPane.removeAll();
		// A null panel just leaves the upper pane empty.
		if (panel != null)
			this.upperPane.add(panel);
        this.repackAndRepaint();
		
	}

	@Override
	public final void showNetworkSettings() {
		this.reset();
		this.sidePanel.add(new HostConfigPanel(this));
        this.repackAndRepaint();
	}

	@Override
	public final void bindSettings(ViewSettings viewSettings) {
		this.lowerPane.removeAll();
		if (viewSettings != null)
			this.lowerPane.add(viewSettings);
		// This also runs for null, so ViewSettings' current value always matches what the lower
		// pane shows.
		ViewSettings.setCurrent(viewSettings);
        this.repackAndRepaint();
	}
	
	/**
	 * The close button shuts the tracker down, as "Exit" does.
	 */
	final void onWindowClosing(WindowEvent e) {
		TrackingCore.getInstance().shutdown();
	}

	private void repackAndRepaint() {
		// pack resizes the window to its components' preferred sizes; it is skipped while
		// packSuppressed is true.
		if (!this.packSuppressed)
			this.pack();
		this.repaint();
	}
}
