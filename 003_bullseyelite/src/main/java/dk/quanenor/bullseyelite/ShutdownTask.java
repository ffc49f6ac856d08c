/*
 * Resets one camera when called; the tracker's shutdown submits one per camera to a pool and waits
 * up to ten seconds.
 */
package dk.quanenor.bullseyelite;

import java.util.concurrent.Callable;

final class ShutdownTask implements Callable
{
	private dk.quanenor.bullseyelite.domain.Camera trackable;

	ShutdownTask(dk.quanenor.bullseyelite.domain.Camera trackable)
	{
		this.trackable = trackable;
	}

	public final Object call()
	{
		System.out.println("Shutting down camera: " + trackable);
		trackable.reset();
		return null;
	}
}
