/*
 * Makes any change to the pixel size slider rebuild the owning window's generator and preview
 * through its refresh method.
 */
package dk.quanenor.bullseyegenerator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class PixelSizeListener implements ChangeListener
{
	// LocalFields
	private BullsEyeTagUI owner;

	// Constructor
	PixelSizeListener(BullsEyeTagUI owner)
	{
		this.owner = owner;
	}
	// Interface methods

	public final void stateChanged(ChangeEvent ev)
	{
		owner.refresh();
	}
}
