package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that hands each event to TrackerSettingsPanel.onFingerEnabledChange for its owning panel.
 */
final class FingerEnabledListener implements ActionListener {
   FingerEnabledListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void actionPerformed(java.awt.event.ActionEvent e) {
      TrackerSettingsPanel.onFingerEnabledChange(owner, e);
   }

   private TrackerSettingsPanel owner;
}
