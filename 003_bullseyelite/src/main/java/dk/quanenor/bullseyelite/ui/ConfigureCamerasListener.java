package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfigureCamerasListener implements ActionListener {
	private ControlPanel panel;
	
    ConfigureCamerasListener(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		ControlPanel controlPanel = panel;
		// Selecting shows camera settings; deselecting clears all panes.
		if (controlPanel.cameraButton.isSelected()){
			controlPanel.deselectToggles();
			controlPanel.frame.showCameraSettings();
			// Reselected because deselectToggles also cleared this button.
			controlPanel.cameraButton.setSelected(true);
		} else {
			controlPanel.deselectToggles();
			controlPanel.frame.reset();
		}

	}

}
