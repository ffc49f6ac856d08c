/*
 * Panel that draws a fixed background image from the classpath before its normal painting.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

final class BackgroundPanel extends JPanel {

    private ImageIcon icon = null;

    BackgroundPanel( MainUIFrame uiFrame ) {
        super();
    }

    @Override protected void paintComponent( final Graphics g ) {
        // The icon is loaded on the first paint and reused on later paints.
        if( icon == null ) {
            icon = new ImageIcon( getClass().getResource( "/images/bg3.png" ));
        }
        g.drawImage( icon.getImage(), 0, 0, this );
        super.paintComponent( g );
    }
}
