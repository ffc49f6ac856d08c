package dk.quanenor.bullseyelite.ui;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Caret listener that hands each caret update to TrackerSettingsPanel.onFingerFilterChange for its owning
 * panel.
 */
final class FingerFilterListener implements CaretListener {
   FingerFilterListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void caretUpdate(javax.swing.event.CaretEvent e) {
      TrackerSettingsPanel.onFingerFilterChange(owner, e);
   }

   private TrackerSettingsPanel owner;
}
