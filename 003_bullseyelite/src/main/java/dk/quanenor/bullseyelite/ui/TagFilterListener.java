package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that passes each event to TrackerSettingsPanel.onTagFilterChange for its owning panel.
 */
final class TagFilterListener implements ChangeListener {
   TagFilterListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void stateChanged(ChangeEvent e) {
      TrackerSettingsPanel.onTagFilterChange(owner, e);
   }

   private TrackerSettingsPanel owner;
}
