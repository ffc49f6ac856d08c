package dk.quanenor.event.osc;

import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.utility.OSCByteArrayToJavaConverter;

import dk.quanenor.filter.event.BaseEvent;
import dk.quanenor.filter.event.Event;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Has a concept of timestamp and can be wrapping a bundle of OSC messages
 */
public final class OscEvent extends BaseEvent {
	private OSCPacket op;
	private Date timestamp;
	
	private OscEvent(OSCPacket oscPacket, Date timestamp) {
		super("");
		op = oscPacket;
		this.timestamp = timestamp;
	}
	
	/**
	 * Constructor
	 * @param oscPacket the OSC Packet
	 * @param timestamp when the event was received
	 * @param sourceAddress where the event received from (not stored)
	 * @param sourcePort where the event received from (not stored)
	 */
	public OscEvent(OSCPacket oscPacket, Date timestamp, InetAddress sourceAddress, int sourcePort)
	{
		// Source address and port are dropped; only packet and timestamp are kept.
		this(oscPacket, timestamp);
	}

	/**
	 * Get a list of OSC messages this Event is carrying
	 * @return a List object containing only com.illposed.osc.OSCMessage objects
	 */
	public final List getMessages() {
		// Builds a new list on each call.
		return collectMessages(op);
	}
	
	/**
	 * Nested bundles are flattened depth-first in packet order; bundle timestamps are lost and
	 * other packet types add nothing.
	 */
	private List collectMessages(OSCPacket bundleOrMessage) {
		List result = new ArrayList();
		
		if (bundleOrMessage instanceof OSCBundle) {
			OSCBundle bundle = (OSCBundle) bundleOrMessage;
			for (OSCPacket packet : bundle.getPackets()) {
				result.addAll(collectMessages(packet));
			}
		} else if(bundleOrMessage instanceof OSCMessage) {
			result.add(bundleOrMessage);
		}
		
		return result;
	}
	
	@Override
	public final String toString() {
		String str = "[OSCEvent] - " + timestamp + ":\n";
		
		for (Object po : getMessages()) {
			OSCMessage m = (OSCMessage) po;
			str += "\t" + m.getAddress() + ": ";
			for (Object o : m.getArguments()) {
				str += o + " ";
			}
			str += "\n";
		}
		
		return str;
	}
	
	@Override
	public final Event duplicate() {
		// Serialising and reparsing the packet gives the copy no shared message or argument
		// objects.
		byte[] byteArray = op.getByteArray();
		OSCPacket copyOfOsc = new OSCByteArrayToJavaConverter().convert(byteArray, byteArray.length);
		// The timestamp is copied too, since a Date can be changed.
		return new OscEvent(copyOfOsc, new Date(timestamp.getTime()));
	}
}
