/*
 * Forwards each window-closing event to the frame's onWindowClosing.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter {

    private MainUIFrame frame;

    WindowCloseListener( final MainUIFrame uiFrame ) {
        frame = uiFrame;
    }

    @Override public void windowClosing( final WindowEvent e ) {
        frame.onWindowClosing( e );
    }

}
