package dk.quanenor.bullseyelite.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards each item state change unchanged to TrackerSettingsPanel.onWhatHappenedBypassChange,
 * not to onHighpassEnabledChange.
 */
final class WhatHappenedBypassListener implements ItemListener {
	private TrackerSettingsPanel owner;

	WhatHappenedBypassListener(TrackerSettingsPanel owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void itemStateChanged(ItemEvent evt) {
		owner.onWhatHappenedBypassChange(evt);
		
	}
}
