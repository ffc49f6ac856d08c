/*
 * Runs a WebsocketServer as a filter. Client frames arrive through onMessage and are sent on as
 * WebsocketEvents. Events given to process are broadcast to every client and also forwarded as
 * DefaultWebsocketEvents. Port, base path and HTTP serving come from configure defaults or XML
 * settings. Each change rebuilds the server through restartServer. The running flag tracks whether
 * a live server exists, so enabling the filter after onDisconnect starts a new one.
 */
package dk.quanenor.net.websocket;

import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.BinaryEvent;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.impl.net.websocket.event.DefaultWebsocketEvent;
import dk.quanenor.filter.impl.net.websocket.event.WebsocketEvent;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebSocketModule extends AbstractFilter implements MessageListener {

    private String basePath;
    private int port;

    private boolean serveHttp;
    private WebsocketServer server;
    private boolean running;

    @Override
    protected final void configure() {
        port = 8080;
        basePath = "";
        serveHttp = false;
    }

    @Override
    protected final void start() {
        // With running false, restartServer computes enable as true, so start always leaves the
        // filter enabled.
        running = false;
        restartServer();
    }

    @Override
    protected final void writeSettings(XmlWriter writer) {
        // These attribute names are the ones readSettings reads back.
        writer.write("<settings port=\"" + port + "\" basePath=\"" + basePath + "\" shouldServeHttp=\"" + serveHttp + "\"/>");
    }

    @Override
    protected final void readSettings(XmlReader settings, String xmlNode) {
        // Current values act as defaults, so a missing attribute keeps the prior setting; the
        // server is rebuilt even if nothing changed.
        port = settings.getInt(xmlNode + "/settings/@port", port);
        serveHttp = settings.getBoolean(xmlNode + "/settings/@shouldServeHttp", serveHttp);
        basePath = settings.getString(xmlNode + "/settings/@basePath", basePath);
        restartServer();
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // If we got enabled while the server isn't running, restart it
        if (enabled && !running) {
            restartServer();
        }
    }

    @Override
    public final void onMessage(byte[] b) {
        sendDefault(new WebsocketEvent(b));
    }

    private void restartServer() {

        // A server that failed (onDisconnect cleared running) is enabled again by the restart
        boolean enable = isEnabled() || !running;

        // If we already had a running server from before, stop it
        if (server != null) {
            try {
                running = false;
                server.stop();
                server = null;
            } catch (InterruptedException | IOException ex) {
                // The error is only logged, and a new server still replaces the old one below.
                Logger.getLogger(WebSocketModule.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Creating websocket server
        server = new WebsocketServer(port);
        server.setPath(basePath);
        server.setServeHttp(serveHttp);
        server.addListener(this);
        // Must be set before the setEnabled call below, or setEnabled(true) would see running
        // false and restart again.
        running = true;

        // Starting the server
        server.start();

        // Updating enabled state
        setEnabled(enable);
    }

    @Override
    public final void onDisconnect() {
        this.setEnabled(false);
        // Cleared after disabling so this setEnabled(false) skips the restart check, while a later
        // setEnabled(true) restarts.
        running = false;
    }

    public final void setPort(int port) {
        // Setting the same port is a no-op.
        if (this.port != port) {
            this.port = port;
            restartServer();
        }
    }

    @Override
    public final void process(Event event, FilterSink sink) {
        // Any event that is not a BinaryEvent fails this cast.
        BinaryEvent be = (BinaryEvent) event;

        // While disabled, the event is dropped: it is neither broadcast nor forwarded.
        if (isEnabled()) {
            server.broadcast(be.getBytes());
            sendDefault(new DefaultWebsocketEvent(be.getBytes()));
        }
    }

}
