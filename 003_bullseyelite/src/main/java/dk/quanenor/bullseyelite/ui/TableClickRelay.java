package dk.quanenor.bullseyelite.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse adapter forwarding clicks only to MainFrame.onTableMouseClick for its frame.
 */
final class TableClickRelay extends MouseAdapter {
   TableClickRelay(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void mouseClicked(java.awt.event.MouseEvent evt) {
      MainFrame.onTableMouseClick(owner, evt);
   }

   private MainFrame owner;
}
