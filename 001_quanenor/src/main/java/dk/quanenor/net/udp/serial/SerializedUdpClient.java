/*
 * Turns each event into its Java serialization bytes and forwards them downstream wrapped in a
 * UdpEvent. It has no settings, and nothing is sent while it is disabled. A serialization failure
 * is logged and drops that event.
 */
package dk.quanenor.net.udp.serial;

import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;
import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.Event;
import dk.quanenor.net.udp.event.UdpEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerializedUdpClient extends AbstractFilter {

    @Override
    protected final void configure() {
    }

    @Override
    protected final void start() {
    }

    @Override
    protected final void writeSettings(final XmlWriter writer) {
    }

    @Override
    protected final void readSettings(final XmlReader settings, final String path) {
    }

    @Override
    public final void process(final Event event, final FilterSink sink) {
        if (!this.isEnabled()) {
            return;
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bout);
            // Everything reachable from the event must be Serializable. Otherwise writeObject
            // throws an IOException subclass, which is logged, and nothing is forwarded.
            out.writeObject(event);
            // Closing before toByteArray flushes the object stream's buffered bytes into bout.
            // Reading the array earlier could miss the tail of the data.
            out.close();
            bout.close();
            this.sendDefault(new UdpEvent(bout.toByteArray()));
        } catch (IOException e) {
            Logger.getLogger(SerializedUdpClient.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            // Closes the streams again for the path where an exception skipped the closes above.
            try {
                if (out != null) {
                    out.close();
                }
                bout.close();
            } catch (IOException e) {
                Logger.getLogger(SerializedUdpClient.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }
}
