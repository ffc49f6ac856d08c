/*
 * Save button handler: it asks for a file with a save dialog and writes the selected extractor's
 * current image to it as PNG.
 */
package dk.quanenor.bullseyelite;

import dk.quanenor.render.RenderException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

final class SaveImageListener implements ActionListener {
	
	// Fields
	private BullsEyeFrame frame;
	
	// Construction
	SaveImageListener(BullsEyeFrame frame) {
		
		this.frame = frame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		
        
        // Nothing to save while no extractor is selected
        if (frame.extractor == null)
        	return;
        
        JFileChooser chooser = new JFileChooser();
        
        // With a null parent the dialog is not tied to the frame. Cancelling or an error in the
        // dialog skips the save.
        int returnVal = chooser.showSaveDialog(null); 
        if(returnVal == JFileChooser.APPROVE_OPTION) {
        	File file = chooser.getSelectedFile();
        	
        	// write the current extractor image to the chosen file as PNG
			try {
	            // A fresh image is fetched from the extractor when the user confirms. The file
	            // name is used as chosen, without adding an extension.
	            ImageIO.write(frame.extractor.getImage(), "png", file);
            } catch (IOException e1) {
	            // Write failures and render failures are both only logged at SEVERE under the
	            // frame's logger name, and the user sees no message.
	            Logger.getLogger(BullsEyeFrame.class.getName()).log(Level.SEVERE, null, e1);
            } catch (RenderException e1) {
            	Logger.getLogger(BullsEyeFrame.class.getName()).log(Level.SEVERE, null, e1);
			}
        }
	}
}
