package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that hands each event to TrackerSettingsPanel.onTagsetRadiusEnter for its owning panel.
 */
final class TagsetRadiusListener implements ActionListener {

   @Override
   public final void actionPerformed(java.awt.event.ActionEvent e) {
      TrackerSettingsPanel.onTagsetRadiusEnter(owner, e);
   }

   TagsetRadiusListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   private TrackerSettingsPanel owner;
}
