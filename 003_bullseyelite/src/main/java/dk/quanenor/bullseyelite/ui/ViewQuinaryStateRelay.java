package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that passes each event to TrackerSettingsPanel.access$2300 for its owning panel.
 */
final class ViewQuinaryStateRelay implements ChangeListener {
   ViewQuinaryStateRelay(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void stateChanged(ChangeEvent e) {
      TrackerSettingsPanel.access$2300(owner, e);
   }

   private TrackerSettingsPanel owner;
}
