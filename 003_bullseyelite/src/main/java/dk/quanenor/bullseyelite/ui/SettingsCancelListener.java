/*
 * Restores the frame rate and exposure read when the dialog opened, then closes it; resolution and
 * gain changes stay applied.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsCancelListener implements ActionListener {
	private CameraSettingsDialog owner;
	
	SettingsCancelListener(CameraSettingsDialog owner) {
		this.owner=owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
		owner.camera.setFps(owner.initialFps);
		owner.camera.setExposure(owner.initialExposure);
		owner.dispose();
	}
}
