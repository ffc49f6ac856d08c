package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards each change event unchanged to TrackerSettingsPanel.onHighpassAngleChange; this handler has
 * its own class.
 */
final class HighpassAngleListener implements ChangeListener {
	private TrackerSettingsPanel owner;

	HighpassAngleListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.onHighpassAngleChange(evt);
	}
}
