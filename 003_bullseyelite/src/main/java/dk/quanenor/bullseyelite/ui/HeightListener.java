/*
 * Calls applyResolution on each height slider change; that method reads both sliders and does
 * nothing while the dialog initializes.
 */
package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class HeightListener implements ChangeListener {
	private CameraSettingsDialog owner;

	HeightListener(CameraSettingsDialog owner) {
		this.owner=owner;
	}

	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.applyResolution();
	}
}
