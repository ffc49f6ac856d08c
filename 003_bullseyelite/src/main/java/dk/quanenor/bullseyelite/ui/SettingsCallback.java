package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.ui.preview.ViewSettings;

import javax.swing.JPanel;

/**
 * Operations of a settings view: bind a ViewSettings model, attach a panel, show the camera,
 * tracking or network settings, and reset.
 */
public interface SettingsCallback {
	void showCameraSettings();

	void showTrackingSettings();
	void reset();
	void bindSettings(ViewSettings frameModel);
	void attachPanel(JPanel settingsPanel);
	void showNetworkSettings();
}
