package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards each change event unchanged to TrackerSettingsPanel.onDeleteChange; this handler has
 * its own class.
 */
final class DeleteListener implements ChangeListener {
	private TrackerSettingsPanel owner;

	DeleteListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.onDeleteChange(evt);
	}
}
