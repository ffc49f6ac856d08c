package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.ui.preview.ViewSettings;

import javax.swing.JPanel;

/**
 * Operations of a settings view: bind a ViewSettings model, attach a panel, refresh, apply, reset
 * and close.
 */
public interface SettingsCallback {
	void refresh();

	void apply();
	void reset();
	void bindSettings(ViewSettings frameModel);
	void attachPanel(JPanel settingsPanel);
	void close();
}
