package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onUndistortToggle for its frame.
 */
final class UndistortToggleRelay implements ActionListener {
   UndistortToggleRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      MainFrame.onUndistortToggle(owner, event);
   }

   private MainFrame owner;
}
