/*
 * Applies the frame-rate slider's value to the camera as fps, then has the dialog rebuild the
 * exposure scale from the range the camera reports afterwards.
 */
package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class FrameRateListener implements ChangeListener {
	private CameraSettingsDialog owner;

	FrameRateListener(CameraSettingsDialog view) {
		owner=view;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		double fps=owner.fpsScale.toValue(owner.frameRateSlider.getValue());
		owner.camera.setFps(fps);
		
		// Refresh the exposure scale and adjust slider appropriately
		owner.refreshExposureScale();
	}
}
