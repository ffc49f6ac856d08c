/*
 * Sets the control panel's status label to a red booting message. ControlPanel queues this task
 * once on the event thread, before status polling starts.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.Color;

final class BootingStatusTask implements Runnable {
	
	private ControlPanel panel;

	BootingStatusTask(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void run() {
		panel.statusLabel.setForeground(Color.RED);
		panel.statusLabel.setText("Booting tracker...");
	}
}
