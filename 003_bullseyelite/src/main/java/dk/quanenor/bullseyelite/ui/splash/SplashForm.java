package dk.quanenor.bullseyelite.ui.splash;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import dk.quanenor.bullseyelite.tracking.TrackingCore;

/**
 * This class implements the splash screen for BullsEye.
 */
public class SplashForm extends JDialog implements Runnable {

	/**
	 * The panel showing the splash image and the progress bar.
	 */
	private final SplashPanel splashPanel;

	/**
	 * The constructor of this class.
	 * <p/>
	 * Creates the form, adds the splash panel, shows it and starts the booter thread.
	 */
	public SplashForm() {
		/* Initialize the frame and add listeners. */
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setTitle("BullsEye Splash");
		this.setAlwaysOnTop(true);
		this.setResizable(false);
		// The window must be undecorated before pack() makes it displayable, and an undecorated
		// window is what lets setOpacity() fade it later.
		this.setUndecorated(true);

		// Close requests do not hide the dialog; they only shut down the tracking core through
		// this listener.
		this.addWindowListener(new SplashWindowListener(this));

		/* Layout all components. */
		this.pack();

		/* Add the splash panel. */
		this.splashPanel = new SplashPanel();
		this.add(this.splashPanel);
		this.pack();

		this.setLocationRelativeTo(null);
		this.setVisible(true);

		/* Start the booter thread. */
		final Thread booter = new Thread(this);
		booter.setName("SplashBooterThread");
		// Booting runs off the Event-Dispatch-Thread so the splash and its progress bar keep
		// painting while the tracker starts.
		booter.start();
	}

	/**
	 * The application main method.
	 * <p/>
	 * Will start the splash screen from the Event-Dispatch-Thread.
	 *
	 * @param args
	 *            the command line arguments
	 */
	public static void main(final String args[]) {
		java.awt.EventQueue.invokeLater(new SplashLauncher());
	}

	@Override
	public void run() {

		/* Start the flow. */
		try {
			// Any exception while obtaining the tracker is fatal: the error is shown and the
			// process exits with -1.
			TrackingCore.getInstance().getTracker();
		} catch (final Exception e) {
			e.printStackTrace();

		    System.out.println("Library mismatch? You may need to delete the libcache folder and try again");
		    
			JOptionPane
					.showMessageDialog(this,
							"BullsEye encountered an error while booting and will now shut down:\n"
									+ e.getMessage()
									+ "\nPlease see terminal for further information",
							"Fatal Error", JOptionPane.WARNING_MESSAGE);
			System.exit(-1);
		}

		/* Keep splash on screen a while. */
		try {
			Thread.sleep(500);
		} catch (final InterruptedException ex) {
			Logger.getLogger(SplashForm.class.getName()).log(Level.SEVERE, null, ex);
		}

		/* Stop the progressbar. */
		this.splashPanel.requestStop();

		/* Let progressbar finish up. */
		try {
			Thread.sleep(250);
		} catch (final InterruptedException ex) {
			Logger.getLogger(SplashForm.class.getName()).log(Level.SEVERE, null, ex);
		}

		/* Fade it out. */
		try {
			// Opacity steps from 1.00 down to 0.01 in 34 steps of 0.03, about 10 ms each.
			for (int i = 100; i > 0; i -= 3) {
				setOpacity((float) i / 100f);
				/* Pace the fade. */
				try {
					Thread.sleep(10);
				} catch (final InterruptedException ex) {
					Logger.getLogger(SplashForm.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		} catch (UnsupportedOperationException uoe) {
			/* This means that translucency is not supported here. */
		}

		/* Remove it from the stage. */
		dispose();

	}
}
