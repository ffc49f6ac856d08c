/*
 * Callback receiving each tracking bundle the tracker forwards.
 */
package dk.quanenor.bullseyelite;

import dk.quanenor.bullseyelite.domain.Bundle;

public interface TrackerListener
{
	/**
	 * Returning false removes this listener at the tracker's next tag-buffer read.
	 */
	public boolean isActive();
	public void onTrackingEvent(Bundle bundle);
}
