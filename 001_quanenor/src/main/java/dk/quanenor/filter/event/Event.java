/*
 * A named, serializable event that can produce an independent copy of itself through duplicate.
 */
package dk.quanenor.filter.event;

import java.io.Serializable;

public interface Event extends Serializable {
	public String getName();
	Event duplicate();
	
}
