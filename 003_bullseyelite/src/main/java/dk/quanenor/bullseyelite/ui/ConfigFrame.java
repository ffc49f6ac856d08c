/*
 * Window for editing the URL of an MJPEG web stream. The constructor creates the label, text
 * field, example text and two buttons, lays them out with GroupLayout and fills the field from the
 * stream. OkListener, CancelListener and ExampleClickListener act on the frame through its
 * package-private fields.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.domain.mjpeg.MJPEGWebStream;

import java.awt.Color;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public final class ConfigFrame extends JFrame {

    /**
     * Package-private so that OkListener can write the edited URL back.
     */
    final MJPEGWebStream camera;

    public ConfigFrame( final MJPEGWebStream camera ) {
                urlLabel = new JLabel();
        urlField = new JTextField();
        exampleLabel = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();
        exampleUrl = new JLabel();

        // Closing the window from its title bar disposes the frame, the same as Cancel.
        this.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        this.setTitle( "WebStream Configuration" );

        urlLabel.setText( "Camera URL:" );

        exampleLabel.setForeground( new Color( 102, 102, 102 ));
        exampleLabel.setText( "Example:" );
        // Only clicking this label, not the sample text beside it, copies the example into the
        // field.
        exampleLabel.addMouseListener( new ExampleClickListener( this ));

        okButton.setText( "OK" );
        okButton.addActionListener( new OkListener( this ));

        cancelButton.setText( "Cancel" );
        cancelButton.addActionListener( new CancelListener( this ));

        exampleUrl.setForeground( new Color( 102, 102, 102 ));
        // Grey sample text; ExampleClickListener copies it into the field exactly as shown.
        exampleUrl.setText( "http://192.168.102.106/axis-cgi/mjpg/video.cgi?resolution=320x240" );

        final GroupLayout layout = new GroupLayout( getContentPane());
        getContentPane().setLayout( layout );
        // Horizontally, the URL field spans the full width. The buttons sit right-aligned behind a
        // gap that can shrink to 0 and prefers 442, and the label rows may stretch.
        layout.setHorizontalGroup( layout.createParallelGroup( Alignment.LEADING ).addGroup(
            layout.createSequentialGroup().addContainerGap().addGroup(
                layout.createParallelGroup( Alignment.LEADING ).addComponent( urlField ).addGroup(
                    GroupLayout.Alignment.TRAILING,
                    layout.createSequentialGroup().addGap( 0, 442, Short.MAX_VALUE ).addComponent( cancelButton ).addPreferredGap(
                        LayoutStyle.ComponentPlacement.RELATED ).addComponent( okButton )).addGroup(
                    layout.createSequentialGroup().addGroup(
                        layout.createParallelGroup( Alignment.LEADING ).addComponent( urlLabel ).addGroup(
                            layout.createSequentialGroup().addComponent( exampleLabel ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).addComponent( exampleUrl ))).addGap( 0, 0, Short.MAX_VALUE ))).addContainerGap()));
        // Vertically the rows run label, field at its preferred height, example row, then button
        // row, with each row aligned on its baseline. Any extra height goes below the rows.
        layout.setVerticalGroup( layout.createParallelGroup( Alignment.LEADING ).addGroup(
            layout.createSequentialGroup().addContainerGap().addComponent( urlLabel ).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).addComponent( urlField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ).addPreferredGap(
                LayoutStyle.ComponentPlacement.RELATED ).addGroup(
                layout.createParallelGroup( Alignment.BASELINE ).addComponent( exampleLabel ).addComponent( exampleUrl )).addPreferredGap( LayoutStyle.ComponentPlacement.RELATED ).addGroup(
                layout.createParallelGroup( Alignment.BASELINE ).addComponent( okButton ).addComponent( cancelButton )).addContainerGap( GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )));
        // pack runs before the URL is set, so the window size comes from the empty field.
        this.pack();

        this.camera = camera;
        urlField.setText( camera.getUrl());
    }

    /**
     * Package-private: OkListener reads it and ExampleClickListener writes it.
     */
    JTextField urlField;

    private JButton okButton;

    private JButton cancelButton;

    private JLabel urlLabel;

    private JLabel exampleLabel;

    JLabel exampleUrl;

    }
