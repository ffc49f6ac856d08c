/*
 * Stops MainUIFrame from being repacked while it is maximized, and repacks it to its preferred
 * size in any other state.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowStateListener extends WindowAdapter {

    private MainUIFrame frame;

    WindowStateListener( final MainUIFrame uiFrame ) {
        frame = uiFrame;
    }

    @Override public void windowStateChanged( final WindowEvent e ) {
        // MAXIMIZED_BOTH combines the horizontal and vertical bits, so being maximized in either
        // direction alone also counts.
        if(( e.getNewState() & Frame.MAXIMIZED_BOTH ) != 0 ) {
            frame.packSuppressed = true;
        } else {
            frame.packSuppressed = false;
            frame.pack();
        }
    }
}
