package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onEditToggle for its frame.
 */
final class EditToggleRelay implements ActionListener {
   EditToggleRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      MainFrame.onEditToggle(owner, event);
   }

   private MainFrame owner;
}
