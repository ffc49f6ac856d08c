/*
 * Accepts TCP connections on one port on a daemon thread and hands each socket to a SocketHandler
 * run on a cached thread pool. broadcast sends a frame to every handler in connections. Both lists
 * are shared with package code and are guarded by synchronizing on the list itself. start launches
 * the accept thread. stop closes the handlers, the server socket and the pool, and listeners then
 * get onDisconnect when the accept loop ends.
 */
package dk.quanenor.net.websocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The web socket server provides access to incoming messages
 * and allows outgoing broadcasts
 */
public class WebsocketServer implements Runnable {

    /**
     * Raw list of SocketHandler objects. Every access here holds its monitor, and other package
     * code must do the same so broadcast never sees it change mid-iteration.
     */
    final List connections;
    /**
     * Message listeners are used to notify callers about incoming messages
     */
    final List<MessageListener> listeners = new LinkedList<>();
    private final ExecutorService executor;
    private int port;
    private ServerSocket serverSocket;
    private Thread serverThread;
    private boolean running;
    /**
     * Package-visible so handlers can read it. setPath keeps it without a trailing slash.
     */
    String path;
    private boolean serveHttp;

    public WebsocketServer(final int port) {
        connections = new LinkedList();
        this.port = port;
        executor = Executors.newCachedThreadPool();
        // Starts true so run binds. If stop is called before the thread runs, no socket is ever
        // opened.
        running = true;
        path = "";
        serveHttp = false;
    }

    /**
     * Strips one trailing slash: "/ws/" becomes "/ws", and "/" becomes the empty default.
     */
    public final void setPath(String path) {
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        this.path = path;
    }

    public final boolean shouldServeHttp() {
        return serveHttp;
    }

    public final void setServeHttp(final boolean serveHttp) {
        this.serveHttp = serveHttp;
    }

    public final void addListener(final MessageListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void stop() throws IOException, InterruptedException {
        running = false;
        // Held like broadcast, so a closed handler removing itself waits until the loop is done.
        synchronized (connections) {
            Iterator it = connections.iterator();
            while (it.hasNext()) {
                SocketHandler handler = (SocketHandler) it.next();
                handler.close();
            }
        }
        // Closing the server socket makes the blocked accept in run throw, which ends the loop so
        // the join below can return.
        if (serverSocket != null) {
            serverSocket.close();
        }
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread.join();
        }
        // shutdown lets handler tasks already submitted keep running; it does not interrupt them.
        executor.shutdown();
    }

    public final void start() {
        serverThread = new Thread(this);
        // As a daemon thread, the accept thread never keeps the JVM alive on its own.
        serverThread.setDaemon(true);
        serverThread.setName("WebsocketServerThread [" + port + "]");
        serverThread.start();
    }

    @Override
    public void run() {
        try {
            if (running) {
                serverSocket = new ServerSocket();
                // Ranks latency highest, bandwidth next and connection time lowest.
                serverSocket.setPerformancePreferences(0, 2, 1);
                serverSocket.bind(new InetSocketAddress(port));
            }
            while (running) {
                Socket socket = serverSocket.accept();
                // Disables Nagle's algorithm so small frames go out without waiting to be
                // coalesced.
                socket.setTcpNoDelay(true);
                SocketHandler handler = new SocketHandler(this, socket);
                executor.submit(handler);
            }
        } catch (IOException e) {
            // The close performed by stop shows up as a "socket closed" message and is not logged.
            // String.valueOf also copes with a null message.
            if (!String.valueOf(e.getMessage()).toLowerCase().contains("socket closed")) {
                Logger.getLogger(WebsocketServer.class.getName()).log(Level.SEVERE, null, e);
            }
            // Reached on every exceptional end of the accept loop, including a normal stop and a
            // failed bind.
            synchronized (listeners) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    MessageListener listener = (MessageListener) it.next();
                    listener.onDisconnect();
                }
            }
        }
    }

    public final void broadcast(final byte[] frame) {
        Iterator it;
        synchronized (connections) {
            it = connections.iterator();
            while (it.hasNext()) {
                SocketHandler handler = (SocketHandler) it.next();
                try {
                    // A failing handler is logged and skipped so the others still receive the
                    // frame.
                    handler.sendFrame(frame);
                } catch (IOException ex) {
                    Logger.getLogger(WebsocketServer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
