package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards each change event unchanged to TrackerSettingsPanel.onAttackChange; this handler has
 * its own class.
 */
final class AttackListener implements ChangeListener {
	private TrackerSettingsPanel owner;

	AttackListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.onAttackChange(evt);
	}
}
