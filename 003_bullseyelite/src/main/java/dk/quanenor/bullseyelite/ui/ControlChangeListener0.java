package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards each change event unchanged to TrackerSettingsPanel.onFingerSensitivityChange; this handler has
 * its own class.
 */
final class ControlChangeListener0 implements ChangeListener {
	private TrackerSettingsPanel owner;

	ControlChangeListener0(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.onFingerSensitivityChange(evt);
	}
}
