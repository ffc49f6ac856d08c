/*
 * Makes any change to the ring count slider rebuild the owning window's generator and preview
 * through its refresh method.
 */
package dk.quanenor.bullseyegenerator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class LayerListener implements ChangeListener
{
	// LocalFields
	private BullsEyeTagUI owner;

	// Constructor
	LayerListener(BullsEyeTagUI owner)
	{
		this.owner = owner;
	}
	// Interface methods

	public final void stateChanged(ChangeEvent ev)
	{
		owner.refresh();
	}
}
