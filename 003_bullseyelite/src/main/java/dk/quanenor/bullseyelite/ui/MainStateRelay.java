package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener forwarding each event to MainFrame.access$300 for its frame.
 */
final class MainStateRelay implements ChangeListener {
   MainStateRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void stateChanged(ChangeEvent event) {
      MainFrame.access$300(owner, event);
   }

   private MainFrame owner;
}
