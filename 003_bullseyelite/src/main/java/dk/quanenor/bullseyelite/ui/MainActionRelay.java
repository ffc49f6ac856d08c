package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener forwarding each event to MainFrame.access$000 for its frame.
 */
final class MainActionRelay implements ActionListener {
   MainActionRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      MainFrame.access$000(owner, event);
   }

   private MainFrame owner;
}
