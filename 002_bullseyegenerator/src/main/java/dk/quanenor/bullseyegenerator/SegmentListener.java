/*
 * Makes any change to the segment length slider rebuild the owning window's generator and preview
 * through its refresh method.
 */
package dk.quanenor.bullseyegenerator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SegmentListener implements ChangeListener
{
	// LocalFields
	private BullsEyeTagUI owner;

	// Constructor
	SegmentListener(BullsEyeTagUI owner)
	{
		this.owner = owner;
	}
	// Interface methods

	public final void stateChanged(ChangeEvent ev)
	{
		owner.refresh();
	}
}
