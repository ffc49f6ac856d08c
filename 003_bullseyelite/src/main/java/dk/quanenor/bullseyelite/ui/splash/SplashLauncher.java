package dk.quanenor.bullseyelite.ui.splash;

/**
 * An external runnable that launches the splash screen from the EDT.
 */
final class SplashLauncher implements Runnable {

	/**
	 * Invoked from EventQueue.invokeLater, so the form and its panel are built on the
	 * Event-Dispatch-Thread.
	 */
	@Override
	public final void run() {
		new SplashForm().setVisible(true);
	}

}
