package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that hands each event to TrackerSettingsPanel.onTargetGridEnter for its owning panel.
 */
final class TargetGridListener implements ActionListener {
   TargetGridListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void actionPerformed(java.awt.event.ActionEvent e) {
      TrackerSettingsPanel.onTargetGridEnter(owner, e);
   }

   private TrackerSettingsPanel owner;
}
