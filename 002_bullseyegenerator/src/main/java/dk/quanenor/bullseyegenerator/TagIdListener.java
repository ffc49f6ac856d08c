/*
 * Makes any change to the tag ID slider re-render the owning window's preview through its refresh
 * method.
 */
package dk.quanenor.bullseyegenerator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TagIdListener implements ChangeListener
{
	// LocalFields
	private BullsEyeTagUI owner;

	// Constructor
	TagIdListener(BullsEyeTagUI owner)
	{
		this.owner = owner;
	}
	// Interface methods

	public final void stateChanged(ChangeEvent ev)
	{
		owner.refresh();
	}
}
