/*
 * Makes any bound property change on the slider it is attached to call the owning window's refresh
 * method.
 */
package dk.quanenor.bullseyegenerator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class PropertyListener implements PropertyChangeListener
{
	// LocalFields
	private BullsEyeTagUI owner;

	// Constructor
	PropertyListener(BullsEyeTagUI owner)
	{
		this.owner = owner;
	}
	// Interface methods

	public final void propertyChange(PropertyChangeEvent ev)
	{
		owner.refresh();
	}
}
