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
		ControlPanel controlPanel = panel;
		
		// Selecting shows host settings; deselecting clears all panes.
		if (controlPanel.networkButton.isSelected()){
			controlPanel.deselectToggles();
			controlPanel.frame.showNetworkSettings();
			// Reselected because deselectToggles also cleared this button.
			controlPanel.networkButton.setSelected(true);
		} else {
			controlPanel.deselectToggles();
			controlPanel.frame.reset();
		}

	}

}
