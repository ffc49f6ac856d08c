package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that passes each event to TrackerSettingsPanel.onTagRadiusChange for its owning panel.
 */
final class TagRadiusListener implements ChangeListener {
   TagRadiusListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void stateChanged(ChangeEvent e) {
      TrackerSettingsPanel.onTagRadiusChange(owner, e);
   }

   private TrackerSettingsPanel owner;
}
