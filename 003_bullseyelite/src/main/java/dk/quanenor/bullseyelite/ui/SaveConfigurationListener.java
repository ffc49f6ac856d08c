/*
 * Save button handler. It remembers the button's original text on the first click only, then runs
 * the save on a new background thread so the event thread stays free.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveConfigurationListener implements ActionListener {

	private ControlPanel panel;

	SaveConfigurationListener(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
		// Save original button text
		if (panel.savedSaveButtonText == null)
			panel.savedSaveButtonText = panel.saveButton.getText();
		
		// Save configuration in a background task
		new Thread(new SaveConfigurationTask(panel)).start();
	}

}
