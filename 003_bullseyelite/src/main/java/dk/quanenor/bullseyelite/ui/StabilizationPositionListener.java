package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards each change event unchanged to TrackerSettingsPanel.onStabilizationPositionChange; this handler has
 * its own class.
 */
final class StabilizationPositionListener implements ChangeListener {
	private TrackerSettingsPanel owner;

	StabilizationPositionListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.onStabilizationPositionChange(evt);
	}
}
