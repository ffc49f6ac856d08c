package dk.quanenor.bullseyelite.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener forwarding each event to MainFrame.access$900 for its frame.
 */
final class MainItemRelay implements ItemListener {
   MainItemRelay(MainFrame frame) {
      owner = frame;
   }

   @Override
   public final void itemStateChanged(ItemEvent event) {
      MainFrame.access$900(owner, event);
   }

   private MainFrame owner;
}
