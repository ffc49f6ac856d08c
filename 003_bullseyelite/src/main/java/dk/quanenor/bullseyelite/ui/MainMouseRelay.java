package dk.quanenor.bullseyelite.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse adapter forwarding clicks only to MainFrame.access$1600 for its frame.
 */
final class MainMouseRelay extends MouseAdapter {
   MainMouseRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void mouseClicked(java.awt.event.MouseEvent evt) {
      MainFrame.access$1600(owner, evt);
   }

   private MainFrame owner;
}
