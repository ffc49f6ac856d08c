package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards each change event unchanged to TrackerSettingsPanel.onFingerSensitivityChange; this handler has
 * its own class.
 */
final class FingerSensitivityListener implements ChangeListener {
	private TrackerSettingsPanel owner;

	FingerSensitivityListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.onFingerSensitivityChange(evt);
	}
}
