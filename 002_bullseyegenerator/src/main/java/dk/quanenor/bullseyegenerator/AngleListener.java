/*
 * Makes any change to the angle slider re-render the owning window's preview by calling its
 * refresh method.
 */
package dk.quanenor.bullseyegenerator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class AngleListener implements ChangeListener
{
	// LocalFields
	private BullsEyeTagUI owner;

	// Constructor
	AngleListener(BullsEyeTagUI owner)
	{
		this.owner = owner;
	}
	// Interface methods

	public final void stateChanged(ChangeEvent ev)
	{
		owner.refresh();
	}
}
