/*
 * OK button handler that stores the URL field's text on the stream and hides the ConfigFrame;
 * unlike Cancel, it does not dispose the frame.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkListener implements ActionListener {
    private ConfigFrame owner;

    OkListener( ConfigFrame owner ) {
        this.owner = owner;
    }

    @Override public void actionPerformed( ActionEvent e ) {
        owner.camera.setUrl( owner.urlField.getText());
        owner.setVisible( false );
    }
}
