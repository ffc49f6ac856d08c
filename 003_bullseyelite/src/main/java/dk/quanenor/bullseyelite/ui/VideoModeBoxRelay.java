package dk.quanenor.bullseyelite.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listener forwarding each event to MainFrame.onVideoModeChange for its frame.
 */
final class VideoModeBoxRelay implements ItemListener {
   VideoModeBoxRelay(MainFrame frame) {
      owner = frame;
   }

   @Override
   public final void itemStateChanged(ItemEvent event) {
      MainFrame.onVideoModeChange(owner, event);
   }

   private MainFrame owner;
}
