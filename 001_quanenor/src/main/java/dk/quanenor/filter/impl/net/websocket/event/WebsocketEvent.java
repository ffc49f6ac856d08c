/*
 * Wraps a byte payload as a binary event named "WebsocketEvent"; copy and duplicate both rebuild a
 * plain WebsocketEvent from getBytes(), even when called on a subclass.
 */
package dk.quanenor.filter.impl.net.websocket.event;

import dk.quanenor.filter.event.BinaryEvent;
import dk.quanenor.filter.event.Event;

public class WebsocketEvent extends BinaryEvent {
    public WebsocketEvent(byte[] data) {
        super("WebsocketEvent", data);
    }

    private WebsocketEvent copyEvent() {
        return new WebsocketEvent(getBytes());
    }

    @Override
    public String toString() {
        // Decodes the bytes with the platform default charset.
        return getName() + " - ["+new String(bytes)+"]";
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
