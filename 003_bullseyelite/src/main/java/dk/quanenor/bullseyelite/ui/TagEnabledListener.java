package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that hands every event, unchanged, to TrackerSettingsPanel.onTagEnabledChange for the
 * panel given at construction.
 */
final class TagEnabledListener implements ActionListener {
   TagEnabledListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void actionPerformed(java.awt.event.ActionEvent e) {
      TrackerSettingsPanel.onTagEnabledChange(owner, e);
   }

   private TrackerSettingsPanel owner;
}
