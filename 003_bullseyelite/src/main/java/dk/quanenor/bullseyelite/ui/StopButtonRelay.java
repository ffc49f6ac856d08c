package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards to MainFrame.onStopButton, which CaptureTask also calls with a null event.
 */
final class StopButtonRelay implements ActionListener {
   StopButtonRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void actionPerformed(ActionEvent actionevent) {
      MainFrame.onStopButton(owner, actionevent);
   }

   private MainFrame owner;
}
