package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that forwards each event to MainFrame.onGridYChange for its frame.
 */
final class GridYSpinnerRelay implements ChangeListener {
   GridYSpinnerRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void stateChanged(ChangeEvent event) {
      MainFrame.onGridYChange(owner, event);
   }

   private MainFrame owner;
}
