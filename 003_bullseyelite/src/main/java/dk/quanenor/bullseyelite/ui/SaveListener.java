/*
 * Closes the camera dialog. The camera already holds the slider values, so the only other step is
 * calling onStart, when a listener exists and the exposure changed.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveListener implements ActionListener {
	private CameraSettingsDialog owner;
	
	SaveListener(CameraSettingsDialog owner) {
		this.owner=owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
		double exposure=owner.camera.getExposure();
		if(exposure!=owner.initialExposure) {	
			if(owner.listener!=null)
				owner.listener.onStart();
		}
		owner.dispose();
	}
}
