package dk.quanenor.bullseyelite.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Selection changes run the same handler as table edits, onRowChange, which takes no event.
 */
final class SelectionChangeRelay implements ListSelectionListener {
   SelectionChangeRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void valueChanged(ListSelectionEvent e) {
      MainFrame.onRowChange(owner);
   }

   private MainFrame owner;
}
