/*
 * When run, creates the splash form, keeping no reference to it.
 */
package dk.quanenor.bullseyelite;

import dk.quanenor.bullseyelite.ui.splash.SplashForm;

final class SplashLauncher implements Runnable
{
	public final void run()
	{
		new SplashForm();
	}

}
