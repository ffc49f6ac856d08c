package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Selection changes run the same handler as table edits, access$2200, which takes no event.
 */
final class SelectionChangeRelay implements ListSelectionListener {
   SelectionChangeRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void valueChanged(ListSelectionEvent e) {
      MainFrame.access$2200(owner);
   }

   private MainFrame owner;
}
