package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards each change event unchanged to TrackerSettingsPanel.onHighpassPositionChange; this handler has
 * its own class.
 */
final class HighpassPositionListener implements ChangeListener {
	private TrackerSettingsPanel owner;

	HighpassPositionListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.onHighpassPositionChange(evt);
	}
}
