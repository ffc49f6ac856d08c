package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onResetGridButton for its frame.
 */
final class ResetGridButtonRelay implements ActionListener {
   ResetGridButtonRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      MainFrame.onResetGridButton(owner, event);
   }

   private MainFrame owner;
}
