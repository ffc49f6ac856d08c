package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that forwards each event to MainFrame.access$400 for its frame.
 */
final class MainStateRelay2 implements ChangeListener {
   MainStateRelay2(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void stateChanged(ChangeEvent event) {
      MainFrame.access$400(owner, event);
   }

   private MainFrame owner;
}
