package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to MainFrame.access$500, which CaptureTask also calls with a null event.
 */
final class MainActionRelay9 implements ActionListener {
   MainActionRelay9(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent actionevent) {
      MainFrame.access$500(owner, actionevent);
   }

   private MainFrame owner;
}
