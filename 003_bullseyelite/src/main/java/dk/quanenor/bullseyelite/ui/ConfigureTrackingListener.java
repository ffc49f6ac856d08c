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
		ControlPanel controlPanel = panel;
		
		// Selecting shows tracker settings; deselecting clears all panes.
		if (controlPanel.trackingButton.isSelected()){
			controlPanel.deselectToggles();
			controlPanel.frame.showTrackingSettings();
			// Reselected because deselectToggles also cleared this button.
			controlPanel.trackingButton.setSelected(true);
		} else {
			controlPanel.deselectToggles();
			controlPanel.frame.reset();
		}
	}

}
