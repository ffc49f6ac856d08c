/*
 * Forwards each button action unchanged to TrackerSettingsPanel.onCalibrate; the panel reference
 * is its only state.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CalibrateListener implements ActionListener {
	private TrackerSettingsPanel owner;

	CalibrateListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
		owner.onCalibrate(evt);
		
	}
}
