/*
 * Opens a new BullsEyeFrame each time the version label is clicked, so repeated clicks create
 * separate instances.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.BullsEyeFrame;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LabelClickListener extends MouseAdapter {

	private ControlPanel panel;

	LabelClickListener(ControlPanel panel) {
		super();
		this.panel = panel;
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
		new BullsEyeFrame();
	}

}
