/*
 * Converts the exposure slider position through the dialog's current exposure scale, applies the
 * value to the camera at once, then refreshes the labels.
 */
package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ExposureListener implements ChangeListener {
	private CameraSettingsDialog owner;

	ExposureListener(CameraSettingsDialog owner) {
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.camera.setExposure(owner.exposureScale.toValue(owner.exposureSlider.getValue()));
		owner.updateLabels();
	}
}
