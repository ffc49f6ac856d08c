/*
 * Sends each binary event's bytes as one UDP datagram to a single host and port, then passes the
 * same event on downstream. configure sets a loopback default, and setTarget or the XML settings
 * can replace it. The socket is opened lazily by the first event processed while enabled. It is
 * closed when the filter goes from enabled to disabled, and the next enabled process call opens a
 * new one.
 */
package dk.quanenor.net.udp;

import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;
import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.BinaryEvent;
import dk.quanenor.filter.event.Event;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpClient extends AbstractFilter {

    private InetAddress address;
    private int port;
    private transient DatagramSocket socket;

    public final int getPort() {
        return this.port;
    }

    public final String getHost() {
        return this.address.getHostAddress();
    }

    /**
     * Accepts ports 1 to 64999. Any other value throws IllegalArgumentException and leaves the
     * previous target unchanged. The host is resolved immediately.
     */
    public final void setTarget(final int port, final String host) throws UnknownHostException {
        if (port < 65000 && port > 0) {
            this.port = port;
            this.address = Inet4Address.getByName(host);
        } else {
            throw new IllegalArgumentException("Port is out of range");
        }
    }

    @Override
    protected final void configure() {
        try {
            // Default target is port 4260 on the loopback address.
            address = Inet4Address.getByName("127.0.0.1");
            port = 4260;
        } catch (UnknownHostException e) {
            Logger.getLogger(UdpClient.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    protected final void start() {
    }

    @Override
    protected final void writeSettings(final XmlWriter writer) {
        // Uses the element and attribute names that readSettings reads back. The host is stored as
        // its resolved numeric address.
        writer.write("<net port=\"" + this.port + "\" hostname=\"" + this.address.getHostAddress() + "\" />");
    }

    @Override
    protected final void readSettings(final XmlReader settings, final String path) {
        int port = settings.getInt(path + "/net/@port");
        String host = settings.getString(path + "/net/@hostname");
        try {
            // Only an unresolvable host disables the filter. An out-of-range port throws
            // IllegalArgumentException out of this method.
            this.setTarget(port, host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            this.setEnabled(false);
        }
    }

    @Override
    public final void setEnabled(final boolean enabled) {
        final boolean wasEnabled = this.isEnabled();
        super.setEnabled(enabled);
        // Only the enabled-to-disabled transition releases the socket.
        if (wasEnabled && !enabled) {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        }
    }

    @Override
    public final void process(final Event event, final FilterSink sink) {
        // Every event reaching this filter must be a BinaryEvent, because the cast runs before the
        // enabled check.
        final BinaryEvent binary = (BinaryEvent) event;
        if (this.isEnabled()) {
            try {
                if (this.socket == null) {
                    this.socket = new DatagramSocket();
                    // Requests a 4 MiB send buffer. The OS may grant less, and that is only
                    // reported on standard output.
                    int size = 4194304;
                    this.socket.setSendBufferSize(size);
                    if (this.socket.getSendBufferSize() != size) {
                        System.out.println("Notice: Could not set sendBufferSize on UDP socket to " + size);
                    }
                }
                // Serializes sends from concurrent callers on the shared socket.
                synchronized (this.socket) {
                    final DatagramPacket packet = new DatagramPacket(binary.getBytes(), binary.getBytes().length);
                    packet.setAddress(this.address);
                    packet.setPort(this.port);
                    this.socket.send(packet);
                }
            } catch (IOException e) {
                Logger.getLogger(UdpClient.class.getName()).log(Level.SEVERE, "Error sending UDP packet", e);
            }
            // The event is forwarded even when sending failed, since the IOException is only
            // logged.
            this.sendDefault(binary);
        }
    }
}
