/*
 * Carries JSON text as bytes under a fixed event name. Every copy route builds a new JsonEvent,
 * and its BinaryEvent constructor copies the array again.
 */
package dk.quanenor.event.json;

import dk.quanenor.filter.event.BinaryEvent;
import dk.quanenor.filter.event.Event;

public final class JsonEvent extends BinaryEvent {

	public JsonEvent(byte[] bytes) {
		super("JSONDataCarryingEvent", bytes);
	}
	
	private JsonEvent copyEvent() {
		return new JsonEvent(getBytes());
	}
	
	@Override
	public final String toString() {
		// Decodes the bytes with the platform default charset.
		return "JSONDataCarryingEvent: " + new String(getBytes());
	}
	
	@Override
	public final BinaryEvent copy() {
		return copyEvent();
	}

	@Override
	public final Event duplicate() {
		return copyEvent();
	}
	

}
