package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onImageToggle for its frame.
 */
final class ImageToggleRelay implements ActionListener {
   ImageToggleRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(java.awt.event.ActionEvent evt) {
      MainFrame.onImageToggle(owner, evt);
   }

   private MainFrame owner;
}
