package dk.quanenor.bullseyegenerator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Writes the previewed tag to the working directory, named by the default naming syntax of the
 * export window, replacing any earlier file.
 */
final class SaveTagListener implements ActionListener
{
	// LocalFields
	private BullsEyeTagUI owner;

	// Constructor
	SaveTagListener(BullsEyeTagUI owner)
	{
		this.owner = owner;
	}
	// Interface methods

	public final void actionPerformed(ActionEvent ev)
	{
		int id = owner.tagIdSlider.getValue();
		String name = SavePngsListener.fileName(BullseyeFrame.DEFAULT_NAMING, owner.generator, id);
		try {
			ImageIO.write(owner.generator.renderTag(id, 0f), "PNG", new File(name));
		} catch (IOException ex) {
			Logger.getLogger(BullsEyeTagUI.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
