/*
 * Runnable posted to the Swing event queue that builds and shows the generator window.
 */
package dk.quanenor.bullseyegenerator;

final class AppLauncher implements Runnable
{
	// Constructor
	AppLauncher()
	{
	}
	// Interface methods

	public final void run()
	{
		new BullsEyeTagUI().setVisible(true);
	}
}
