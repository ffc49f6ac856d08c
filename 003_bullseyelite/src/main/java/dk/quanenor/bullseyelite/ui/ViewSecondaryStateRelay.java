package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that passes each event to TrackerSettingsPanel.access$1900 for its owning panel.
 */
final class ViewSecondaryStateRelay implements ChangeListener {
   ViewSecondaryStateRelay(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void stateChanged(ChangeEvent e) {
      TrackerSettingsPanel.access$1900(owner, e);
   }

   private TrackerSettingsPanel owner;
}
