/*
 * Runs off the event thread to write the tracker configuration to TrackingCore.configPath,
 * reporting progress through a TaskProgressDialog. An IOException is printed and shown in an error
 * dialog queued on the event thread.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.tracking.TrackingCore;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class SaveConfigurationTask implements Runnable {

	private ControlPanel panel;

	SaveConfigurationTask(ControlPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void run() {
		TaskProgressDialog progressDialog = new TaskProgressDialog(panel);
		// Progress starts at zero before saveConfiguration reports its own values.
		progressDialog.onValue(0.0f);
		File configFile = new File(TrackingCore.configPath);
		try {
			TrackingCore.getInstance().saveConfiguration(configFile, progressDialog);
		} catch (IOException e) {
			e.printStackTrace();
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
					"The configuration could not be saved:\n" + e.getMessage(), "Save Configuration", JOptionPane.ERROR_MESSAGE));
		}
		// Reached both after success and after a reported IOException.
		progressDialog.dispose();
	}

}
