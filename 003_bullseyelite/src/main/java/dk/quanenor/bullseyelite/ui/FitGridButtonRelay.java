package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onFitGridButton for its frame.
 */
final class FitGridButtonRelay implements ActionListener {
   FitGridButtonRelay(MainFrame frame) {
      owner = frame;
   }

   @Override
   public final void actionPerformed(ActionEvent actionevent) {
      MainFrame.onFitGridButton(owner, actionevent);
   }

   private MainFrame owner;
}
