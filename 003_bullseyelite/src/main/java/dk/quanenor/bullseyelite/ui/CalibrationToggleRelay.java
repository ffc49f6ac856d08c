package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onCalibrationToggle for its frame.
 */
final class CalibrationToggleRelay implements ActionListener {
   CalibrationToggleRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent actionevent) {
      MainFrame.onCalibrationToggle(owner, actionevent);
   }

   private MainFrame owner;
}
