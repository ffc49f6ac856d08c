package dk.quanenor.bullseyelite.ui;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Caret listener that hands each caret update to TrackerSettingsPanel.access$2000 for its owning
 * panel.
 */
final class ViewCaretRelay implements CaretListener {
   ViewCaretRelay(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void caretUpdate(javax.swing.event.CaretEvent e) {
      TrackerSettingsPanel.access$2000(owner, e);
   }

   private TrackerSettingsPanel owner;
}
