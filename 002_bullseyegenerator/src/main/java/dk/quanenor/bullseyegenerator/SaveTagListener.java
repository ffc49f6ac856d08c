package dk.quanenor.bullseyegenerator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
		SavePngsListener.save(owner.generator, BullseyeFrame.DEFAULT_NAMING, owner.tagIdSlider.getValue());
	}
}
