/*
 * On a Save Set click, passes the owning window's current generator, as built by its latest
 * refresh, to a new BullseyeFrame.
 */
package dk.quanenor.bullseyegenerator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveSetListener implements ActionListener
{
	// LocalFields
	private BullsEyeTagUI owner;

	// Constructor
	SaveSetListener(BullsEyeTagUI owner)
	{
		this.owner = owner;
	}
	// Interface methods

	public final void actionPerformed(ActionEvent ev)
	{new BullseyeFrame(owner.generator);}
}
