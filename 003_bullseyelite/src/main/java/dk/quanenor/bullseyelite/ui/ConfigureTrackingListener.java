/*
 * Handles clicks on the tracking toggle. Selecting it shows the tracking settings in the main
 * frame, and deselecting it clears the frame's content areas.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfigureTrackingListener implements ActionListener {

	private ControlPanel panel;

	ConfigureTrackingListener(ControlPanel panel) {
		this.panel = panel;
	}


	@Override
	public final void actionPerformed(ActionEvent e) {
		
		if (panel.trackingButton.isSelected()){
			// setSelected(true) comes after deselectToggles so that call cannot leave this button
			// unselected.
			panel.deselectToggles();
			panel.frame.showTrackingSettings();
			panel.trackingButton.setSelected(true);
		} else {
			panel.deselectToggles();
			panel.frame.reset();
		}
	}

}
