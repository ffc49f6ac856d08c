/*
 * Keeps the frame's extractor in step with the combo box: on an item event the previously selected
 * extractor is disabled, and the newly selected one is enabled and given an offset of -1, -1.
 */
package dk.quanenor.bullseyelite;

import dk.quanenor.gl.Extractor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ExtractorSelectionListener implements ItemListener {
	
	// Fields
	private BullsEyeFrame frame;
	
	// Construction
	ExtractorSelectionListener(BullsEyeFrame frame) {
		
		this.frame = frame;
	}

	@Override
	public final void itemStateChanged(ItemEvent e) {
		
		
		Extractor proposed = null;
		try {
	        // The "None" entry is a String, so this cast throws and proposed stays null.
	        proposed = (Extractor) frame.extractorBox.getSelectedItem();
        } catch (Exception e1) {
	       //if it fails we are going to interpret that as none (probably)
        }
                
        // The old extractor is disabled before the new one is enabled, so if both are the same
        // object it ends up enabled.
        if (frame.extractor != null)
        	frame.extractor.setEnabled(false);
        
        frame.extractor = proposed;
        
        if (frame.extractor != null) {
        	frame.extractor.setEnabled(true);
        	frame.extractor.setOffset(-1, -1);
        }
	}
}
