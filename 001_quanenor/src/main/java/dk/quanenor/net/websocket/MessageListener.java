/*
 * Callback contract for receiving each decoded websocket frame payload and a disconnect notice.
 */
package dk.quanenor.net.websocket;

public interface MessageListener {

    public void onMessage(byte[] b);

    public void onDisconnect();
}
