package dk.quanenor.bullseyelite.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener forwarding each event to MainFrame.onFlipChange for its frame.
 */
final class FlipBoxRelay implements ItemListener {
   FlipBoxRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void itemStateChanged(ItemEvent event) {
      MainFrame.onFlipChange(owner, event);
   }

   private MainFrame owner;
}
