/*
 * Click handler for the example label that copies the sample URL text into the URL field of the
 * owning ConfigFrame.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ExampleClickListener extends MouseAdapter {

    private ConfigFrame owner;

    ExampleClickListener( ConfigFrame owner ) {
        this.owner = owner;
    }

    @Override public void mouseClicked( MouseEvent e ) {
        owner.urlField.setText( owner.exampleUrl.getText());
    }
}
