package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that passes each event to TrackerSettingsPanel.onTagBrightnessChange for its owning panel.
 */
final class TagBrightnessListener implements ChangeListener {
   TagBrightnessListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void stateChanged(ChangeEvent e) {
      TrackerSettingsPanel.onTagBrightnessChange(owner, e);
   }

   private TrackerSettingsPanel owner;
}
