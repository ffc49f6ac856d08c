/*
 * Calls applyResolution on each width slider change; that method reads both sliders and does
 * nothing while the dialog initializes.
 */
package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class WidthListener implements ChangeListener {
	private CameraSettingsDialog owner;

	WidthListener(CameraSettingsDialog owner) {
		this.owner=owner;
	}

	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.applyResolution();
	}
}
