package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.access$700 for its frame.
 */
final class MainActionRelay11 implements ActionListener {
   MainActionRelay11(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent actionevent) {
      MainFrame.access$700(owner, actionevent);
   }

   private MainFrame owner;
}
