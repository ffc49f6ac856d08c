/*
 * When run, shows the main window, then attaches a tray icon handler to it.
 */
package dk.quanenor.bullseyelite;

import dk.quanenor.bullseyelite.ui.MainUIFrame;
import dk.quanenor.bullseyelite.ui.TrayIconHandler;

final class MainLauncher implements Runnable
{
	public final void run()
	{
		final MainUIFrame frame = new MainUIFrame();
		frame.setVisible(true);
		new TrayIconHandler(frame);
	}
}
