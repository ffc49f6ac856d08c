package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.access$600 for its frame.
 */
final class MainActionRelay10 implements ActionListener {
   MainActionRelay10(MainFrame frame) {
      owner = frame;
   }

   @Override
   public final void actionPerformed(ActionEvent actionevent) {
      MainFrame.access$600(owner, actionevent);
   }

   private MainFrame owner;
}
