/*
 * Cancel button handler that disposes its ConfigFrame without saving the URL field.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener {
    private ConfigFrame owner;

    CancelListener( ConfigFrame owner ) {
        this.owner = owner;
    }

    @Override public void actionPerformed( ActionEvent e ) {
        owner.dispose();
    }
}
