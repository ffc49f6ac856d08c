/*
 * Makes the threads for the tracker's fixed frame pool as daemon threads, so they never keep the
 * JVM alive.
 */
package dk.quanenor.bullseyelite;

import java.util.concurrent.ThreadFactory;

final class DaemonThreadFactory implements ThreadFactory
{
	DaemonThreadFactory()
	{
	}

	public final Thread newThread(Runnable runnable)
	{
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		// Every thread shares this one name.
		thread.setName("FrameExecutor");
		return thread;
	}

}
