package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that hands each event to TrackerSettingsPanel.onSegmentSizeEnter for its owning panel.
 */
final class SegmentSizeListener implements ActionListener {
   SegmentSizeListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void actionPerformed(java.awt.event.ActionEvent e) {
      TrackerSettingsPanel.onSegmentSizeEnter(owner, e);
   }

   private TrackerSettingsPanel owner;
}
