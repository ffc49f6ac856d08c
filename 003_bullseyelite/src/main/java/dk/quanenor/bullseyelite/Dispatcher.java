package dk.quanenor.bullseyelite;

import javax.swing.SwingUtilities;

/**
 * Hands tasks from the tracking threads to the Swing event thread.
 */
public final class Dispatcher {
	private Dispatcher() {
	}

	/**
	 * Queues the task on the Swing event thread and returns at once.
	 */
	public static void dispatch(Runnable task) {
		SwingUtilities.invokeLater(task);
	}
}
