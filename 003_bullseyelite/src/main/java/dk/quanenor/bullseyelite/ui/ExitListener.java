/*
 * Exit button handler: each click calls shutdown on the TrackingCore singleton, the same call the
 * frame makes when its window is closing.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.tracking.TrackingCore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {

	private ControlPanel panel;

	ExitListener(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		TrackingCore.getInstance().shutdown();
	}

}
