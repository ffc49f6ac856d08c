package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that hands every event, unchanged, to TrackerSettingsPanel.access$1700 for the
 * panel given at construction.
 */
final class ViewPrimaryActionRelay implements ActionListener {
   ViewPrimaryActionRelay(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void actionPerformed(java.awt.event.ActionEvent e) {
      TrackerSettingsPanel.access$1700(owner, e);
   }

   private TrackerSettingsPanel owner;
}
