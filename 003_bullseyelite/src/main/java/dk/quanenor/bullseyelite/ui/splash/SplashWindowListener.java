package dk.quanenor.bullseyelite.ui.splash;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import dk.quanenor.bullseyelite.tracking.TrackingCore;

/**
 * Attached to the splash form, whose own close operation does nothing.
 */
final class SplashWindowListener extends WindowAdapter {

	/** A reference to the {@link SplashForm} to which this listener is attached. */
	@SuppressWarnings("unused")
	private SplashForm form;

	SplashWindowListener(final SplashForm form) {
		super();

		/* Reference onto the origin. */
		this.form = form;
	}
	/**
	 * Closing the splash stops the tracking core, even while booting.
	 */
	@Override
	public final void windowClosing(final WindowEvent e) {
		/* Shut down the tracking core. */
		TrackingCore.getInstance().shutdown();
	}
}
