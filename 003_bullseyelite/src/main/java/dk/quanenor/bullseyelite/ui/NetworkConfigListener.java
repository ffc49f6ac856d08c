/*
 * Handles clicks on the network toggle. Selecting it shows the host configuration panel, and
 * deselecting it clears the frame's content areas.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NetworkConfigListener implements ActionListener {

	private ControlPanel panel;

	NetworkConfigListener(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
		if (panel.networkButton.isSelected()){
			// setSelected(true) comes after deselectToggles so that call cannot leave this button
			// unselected.
			panel.deselectToggles();
			panel.frame.showNetworkSettings();
			panel.networkButton.setSelected(true);
		} else {
			panel.deselectToggles();
			panel.frame.reset();
		}

	}

}
