/*
 * Sends the gain slider's raw position straight to the camera with no scale, then refreshes the
 * labels, which read the gain back.
 */
package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class GainListener implements ChangeListener {
	private CameraSettingsDialog owner;

	GainListener(CameraSettingsDialog owner) {
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.camera.setGain(owner.gainSlider.getValue());
		owner.updateLabels();
	}
}
