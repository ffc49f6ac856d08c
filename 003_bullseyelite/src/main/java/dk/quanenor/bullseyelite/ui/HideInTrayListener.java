/*
 * Hides the window that contains the control panel when clicked. The window is only made
 * invisible, not disposed or closed.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideInTrayListener implements ActionListener {

	private ControlPanel panel;

	HideInTrayListener(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
		Container mainFrame = panel.getTopLevelAncestor();
		mainFrame.setVisible(false);
	}

}
