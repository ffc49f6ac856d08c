package dk.quanenor.bullseyelite.ui;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Table edits run the same handler as list selection changes, onRowChange, which takes no event.
 */
final class TableChangeRelay implements TableModelListener {
   TableChangeRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void tableChanged(TableModelEvent e) {
      MainFrame.onRowChange(owner);
   }

   private MainFrame owner;
}
