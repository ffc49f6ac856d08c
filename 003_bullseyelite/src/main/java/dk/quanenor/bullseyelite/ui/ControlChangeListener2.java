package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards each change event unchanged to TrackerSettingsPanel.onDeleteChange; this handler has
 * its own class.
 */
final class ControlChangeListener2 implements ChangeListener {
	private TrackerSettingsPanel owner;

	ControlChangeListener2(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.onDeleteChange(evt);
	}
}
