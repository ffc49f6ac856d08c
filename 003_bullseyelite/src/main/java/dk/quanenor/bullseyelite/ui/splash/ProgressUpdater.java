/*
 * Holds one value for a SplashPanel's progress bar and sets it when run, so each update can be
 * queued on the Swing event thread.
 */
package dk.quanenor.bullseyelite.ui.splash;

final class ProgressUpdater implements Runnable {

	private int value;
	private SplashPanel panel;

	ProgressUpdater(final SplashPanel panel, final int value) {
		super();
		this.panel = panel;
		this.value = value;
	}

	@Override
	public final void run() {
		panel.progressBar.setValue(value);
	}
}
