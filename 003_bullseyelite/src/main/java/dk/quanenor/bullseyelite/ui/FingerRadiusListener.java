package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that passes each event to TrackerSettingsPanel.onFingerRadiusChange for its owning panel.
 */
final class FingerRadiusListener implements ChangeListener {
   FingerRadiusListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void stateChanged(ChangeEvent e) {
      TrackerSettingsPanel.onFingerRadiusChange(owner, e);
   }

   private TrackerSettingsPanel owner;
}
