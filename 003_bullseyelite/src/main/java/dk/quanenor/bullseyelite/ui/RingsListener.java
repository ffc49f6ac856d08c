package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that hands each event to TrackerSettingsPanel.onRingsEnter for its owning panel.
 */
final class RingsListener implements ActionListener {
   RingsListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void actionPerformed(java.awt.event.ActionEvent e) {
      TrackerSettingsPanel.onRingsEnter(owner, e);
   }

   private TrackerSettingsPanel owner;
}
