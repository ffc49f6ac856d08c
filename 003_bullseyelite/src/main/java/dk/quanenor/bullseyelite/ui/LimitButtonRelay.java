package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onLimitButton for its frame.
 */
final class LimitButtonRelay implements ActionListener {
   LimitButtonRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      MainFrame.onLimitButton(owner, event);
   }

   private MainFrame owner;
}
