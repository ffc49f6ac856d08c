/*
 * Input method listener for a TrackerSettingsPanel whose text-change and caret callbacks both
 * return without acting on the event.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;

final class FingerFilterInputListener implements InputMethodListener {
   FingerFilterInputListener(TrackerSettingsPanel settingsPanel) {
      owner = settingsPanel;
   }

   @Override
   public final void inputMethodTextChanged(InputMethodEvent e) {
   }

   @Override
   public final void caretPositionChanged(InputMethodEvent e) {
   }

   private TrackerSettingsPanel owner;
}
