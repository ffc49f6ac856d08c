package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that passes each event to TrackerSettingsPanel.access$200 for its owning panel.
 */
final class ViewMainStateRelay implements ChangeListener {
   ViewMainStateRelay(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void stateChanged(ChangeEvent e) {
      TrackerSettingsPanel.access$200(owner, e);
   }

   private TrackerSettingsPanel owner;
}
