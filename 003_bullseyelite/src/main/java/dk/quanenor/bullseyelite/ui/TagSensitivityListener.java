package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that passes each event to TrackerSettingsPanel.onTagSensitivityChange for its owning panel.
 */
final class TagSensitivityListener implements ChangeListener {
   TagSensitivityListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void stateChanged(ChangeEvent e) {
      TrackerSettingsPanel.onTagSensitivityChange(owner, e);
   }

   private TrackerSettingsPanel owner;
}
