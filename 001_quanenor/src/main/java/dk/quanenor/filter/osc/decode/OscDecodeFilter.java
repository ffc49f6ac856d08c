/*
 * Turns UDP events carrying OSC bytes into OscEvents stamped with the decode time and sends them
 * on the default pin. Decoding holds the converter class lock. An optional address check, stored
 * in the settings XML, rejects single messages whose address is not encodable as ISO-8859-1.
 */
package dk.quanenor.filter.osc.decode;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.utility.OSCByteArrayToJavaConverter;

import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;
import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.Event;
import dk.quanenor.event.osc.OscEvent;
import dk.quanenor.net.udp.event.UdpEvent;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Date;

/**
 * Decodes UDP packet containing OSC data into OSCEvent object
 */
public final class OscDecodeFilter extends AbstractFilter {
	/**
	 * Off by default; readSettings keeps the current value when the attribute is absent.
	 */
	private boolean checkAddress = false;
	
	@Override
	protected final void configure() {}

	@Override
	protected final void start() {}
	
	@Override
	public final void process(Event event, FilterSink filter) {
		// The cast runs before the enabled check, so a non-UDP input throws even while disabled.
		UdpEvent udp = (UdpEvent)event;
		
		if(isEnabled()) {
			OscEvent resultEvent = null;
			// decoding is serialized on the converter class
			synchronized(OSCByteArrayToJavaConverter.class) {
				OSCPacket osc = new OSCByteArrayToJavaConverter().convert(udp.getBytes(), udp.getBytes().length);

				// Only a bare OSCMessage is checked; bundles skip the check.
				if (checkAddress) {
					if (osc instanceof OSCMessage) {
						OSCMessage message = (OSCMessage) osc;
						CharsetEncoder ascii = Charset.forName("ISO-8859-1").newEncoder();
						if (!ascii.canEncode(message.getAddress()))
							throw new IllegalArgumentException("OSC Address uses unknown chars ["+message.getAddress()+"]");
					}
				}
				
				// A null packet fails the instanceof test above, so checking it afterwards is
				// harmless.
				if (osc == null) {
					throw new IllegalArgumentException("Input event was not an OSCPacket inside an UDP packet");
				}

				// The source address and port are passed, but OscEvent does not keep them.
				resultEvent = new OscEvent(osc, new Date(), udp.getSourceAddress(), udp.getSourcePort());
			}
			sendDefault(resultEvent);
		}
	}

	@Override
	protected final void writeSettings(XmlWriter writer) {
		writer.write("<settings checkAddress=\"" + checkAddress + "\" />");
	}

	@Override
	protected final void readSettings(XmlReader settings, String node) {
		checkAddress = settings.getBoolean(node + "/settings/@checkAddress", checkAddress);
	}

}
