package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener forwarding each event to MainFrame.onGridXChange for its frame.
 */
final class GridXSpinnerRelay implements ChangeListener {
   GridXSpinnerRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void stateChanged(ChangeEvent event) {
      MainFrame.onGridXChange(owner, event);
   }

   private MainFrame owner;
}
