package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener forwarding each event to MainFrame.onSettingsButton for its frame.
 */
final class SettingsButtonRelay implements ActionListener {
   SettingsButtonRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      MainFrame.onSettingsButton(owner, event);
   }

   private MainFrame owner;
}
