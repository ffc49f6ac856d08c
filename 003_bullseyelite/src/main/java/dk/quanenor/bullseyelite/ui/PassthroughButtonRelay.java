package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onPassthroughButton for its frame.
 */
final class PassthroughButtonRelay implements ActionListener {
   PassthroughButtonRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      MainFrame.onPassthroughButton(owner, event);
   }

   private MainFrame owner;
}
