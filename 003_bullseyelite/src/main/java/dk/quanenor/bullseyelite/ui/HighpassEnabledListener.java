/*
 * Passes each item state change, unchanged, to onHighpassEnabledChange of the TrackerSettingsPanel
 * given at construction; it keeps no state besides that owner.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards each item state change unchanged to TrackerSettingsPanel.onHighpassEnabledChange.
 */
final class HighpassEnabledListener implements ItemListener {
	private TrackerSettingsPanel owner;

	HighpassEnabledListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void itemStateChanged(ItemEvent evt) {
		owner.onHighpassEnabledChange(evt);		
	}
}
