/*
 * Carries a UDP payload as a binary event, together with the source and via endpoints it passed
 * through. Only the private constructor sets the endpoints, so an event built from the public
 * constructor reports null addresses and port 0. Both copy methods rebuild the event with the same
 * four endpoint fields and whatever array getBytes returns.
 */
package dk.quanenor.net.udp.event;

import dk.quanenor.filter.event.BinaryEvent;
import dk.quanenor.filter.event.Event;

import java.net.InetAddress;

public final class UdpEvent extends BinaryEvent {

    private InetAddress sourceAddress;
    private int sourcePort;
    private InetAddress viaAddress;
    private int viaPort;

    public UdpEvent(final byte[] buffer) {
        this(buffer, null, 0, null, 0);
    }

    private UdpEvent(final byte[] buffer, final InetAddress sourceAddress, final int sourcePort, final InetAddress viaAddress, final int viaPort) {
        super("UDPEvent", buffer);
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
        this.viaAddress = viaAddress;
        this.viaPort = viaPort;
    }

    /**
     * Shared by copy and duplicate, so both kinds of copy carry identical endpoint data.
     */
    private UdpEvent copyUdpEvent() {
        return new UdpEvent(this.getBytes(),
                this.sourceAddress, this.sourcePort,
                this.viaAddress, this.viaPort);
    }

    @Override
    public final String toString() {
        // The payload is decoded with the platform default charset, so non-text payloads may not
        // print readably.
        return "UDPEvent from " + this.sourceAddress + ":" + this.sourcePort
               + " via " + this.viaAddress + ":" + this.viaPort
               + " - " + new String(this.getBytes());
    }

    public final InetAddress getSourceAddress() {
        return this.sourceAddress;
    }

    public final int getSourcePort() {
        return this.sourcePort;
    }

    @Override
    public final BinaryEvent copy() {
        return this.copyUdpEvent();
    }

    @Override
    public final Event duplicate() {
        return this.copyUdpEvent();
    }
}
