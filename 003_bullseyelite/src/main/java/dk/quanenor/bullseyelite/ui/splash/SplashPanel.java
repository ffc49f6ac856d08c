/*
 * Draws a 480x320 splash image with a progress bar along its bottom, and moves that bar from a
 * background thread started in the constructor. The thread first creeps the value toward 1000 in
 * shrinking steps every 50 ms. Once requestStop sets the shared volatile flag, it fills the bar to
 * its maximum of 1050 in 30 quick steps. Each change is queued on the Swing event thread as a
 * ProgressUpdater.
 */
package dk.quanenor.bullseyelite.ui.splash;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class SplashPanel extends JPanel implements Runnable {

	public SplashPanel() {
		progressBar = new JProgressBar();

		setBackground(new Color(0, 0, 0));
		setMaximumSize(new Dimension(480, 320));
		setMinimumSize(new Dimension(480, 320));
		setOpaque(false);
		setPreferredSize(new Dimension(480, 320));
		progressBar.setBackground(new Color(114, 114, 114));
		// The creep phase stops at 1000, which leaves the last 50 units for the fill phase.
		progressBar.setMaximum(1050);
		progressBar.setOpaque(false);

		final GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addComponent(
						progressBar, GroupLayout.DEFAULT_SIZE, 456,
						Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap(288,
						Short.MAX_VALUE).addComponent(progressBar,
						GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE).addContainerGap()));
		
		// The flag is cleared before the thread starts, so the loop begins running.
		stopRequested = false;
		new Thread(this).start();
	}
	/**
	 * Volatile so the worker loop sees a stop set from another thread.
	 */
	private volatile boolean stopRequested;
	private ImageIcon image = null;

	@Override
	protected void paintComponent(final Graphics g) {
		// The image is loaded on the first paint only and then reused.
		if (image == null) {
			/* Load the image. */
			image = new ImageIcon(getClass().getResource("/images/splash.jpg"));
		}

		/* Always paint the image. */
		g.drawImage(image.getImage(), 0, 0, this);

		// The panel is not opaque, so this call does not fill the background over the image.
		super.paintComponent(g);
	}

	@Override
	public void run() {
		/* Creep towards 1000 until a stop is requested. */
		while (!stopRequested) {
			// The division is integer, so ceil changes nothing. From 0 the value goes to 30, then
			// 59. Once the value is within 33 of 1000, the step becomes 0 and the bar holds.
			final int increment = (int) Math.ceil(
					(1000 - progressBar.getValue()) / 33) + progressBar.getValue();
			SwingUtilities.invokeLater(createProgressUpdater(increment>1000?1000:increment));
			try {
				Thread.sleep(50);
			} catch (final InterruptedException ex) {
				Logger.getLogger(SplashPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		/* Fill the bar up to its maximum. */

		final int currentValue = progressBar.getValue();
		for (int i = 1; i <= 30; i++) {
			// The last step, i=30, lands exactly on 1050. From 968 the steps are 970, 973 and so
			// on up to 1050.
			SwingUtilities.invokeLater(createProgressUpdater(currentValue + (i * (1050 - currentValue) / 30)));
			try {
				Thread.sleep(10);
			} catch (final InterruptedException ex) {
				Logger.getLogger(SplashPanel.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		}
	}

	private Runnable createProgressUpdater(final int increment) {
		return new ProgressUpdater(this, increment);
	}

	/**
	 * Ends the creep loop, after which run does the fill phase.
	 */
	final void requestStop() {
		stopRequested = true;
	}

	// Variables declaration - do not modify
	JProgressBar progressBar;
	// End of variables declaration
}
