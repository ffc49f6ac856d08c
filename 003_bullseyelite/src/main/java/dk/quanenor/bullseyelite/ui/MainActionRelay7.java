package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.access$100 for its frame.
 */
final class MainActionRelay7 implements ActionListener {
   MainActionRelay7(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(java.awt.event.ActionEvent evt) {
      MainFrame.access$100(owner, evt);
   }

   private MainFrame owner;
}
