package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards each change event unchanged to TrackerSettingsPanel.onStabilizationAngleChange; this handler has
 * its own class.
 */
final class StabilizationAngleListener implements ChangeListener {
	private TrackerSettingsPanel owner;

	StabilizationAngleListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void stateChanged(ChangeEvent evt) {
		owner.onStabilizationAngleChange(evt);
	}
}
