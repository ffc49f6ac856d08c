package dk.quanenor.bullseyelite.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener forwarding each event to MainFrame.access$1000 for its frame.
 */
final class MainItemRelay2 implements ItemListener {
   MainItemRelay2(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void itemStateChanged(ItemEvent event) {
      MainFrame.access$1000(owner, event);
   }

   private MainFrame owner;
}
