package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that forwards each event to MainFrame.onCaptureButton for its frame.
 */
final class CaptureButtonRelay implements ActionListener {
   CaptureButtonRelay(MainFrame frame) {
      owner = frame;
   }

   @Override
   public final void actionPerformed(ActionEvent actionevent) {
      MainFrame.onCaptureButton(owner, actionevent);
   }

   private MainFrame owner;
}
