/*
 * Handles clicks on the camera toggle. Selecting it swaps the camera settings into the main frame,
 * and deselecting it clears the frame's content areas.
 */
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
		if (panel.cameraButton.isSelected()){
			// setSelected(true) comes after deselectToggles so that call cannot leave this button
			// unselected.
			panel.deselectToggles();
			panel.frame.showCameraSettings();
			panel.cameraButton.setSelected(true);
		} else {
			panel.deselectToggles();
			panel.frame.reset();
		}

	}

}
