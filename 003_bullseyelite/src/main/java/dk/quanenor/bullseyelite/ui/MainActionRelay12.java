package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.access$800 for its frame.
 */
final class MainActionRelay12 implements ActionListener {
   MainActionRelay12(MainFrame frame) {
      owner = frame;
   }

   @Override
   public final void actionPerformed(ActionEvent actionevent) {
      MainFrame.access$800(owner, actionevent);
   }

   private MainFrame owner;
}
