package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.access$1300 for its frame.
 */
final class MainActionRelay4 implements ActionListener {
   MainActionRelay4(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      MainFrame.access$1300(owner, event);
   }

   private MainFrame owner;
}
