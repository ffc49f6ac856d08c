/*
 * Event type for websocket payloads that adds nothing to WebsocketEvent.
 */
package dk.quanenor.filter.impl.net.websocket.event;

public final class DefaultWebsocketEvent extends WebsocketEvent {
    public DefaultWebsocketEvent(byte[] data) {
        super(data);
    }
}
