package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onRotateGridButton for its frame.
 */
final class RotateGridButtonRelay implements ActionListener {
   RotateGridButtonRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      MainFrame.onRotateGridButton(owner, event);
   }

   private MainFrame owner;
}
