package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that passes each event to TrackerSettingsPanel.onFingerBrightnessChange for its owning panel.
 */
final class FingerBrightnessListener implements ChangeListener {
   FingerBrightnessListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void stateChanged(ChangeEvent e) {
      TrackerSettingsPanel.onFingerBrightnessChange(owner, e);
   }

   private TrackerSettingsPanel owner;
}
