package dk.quanenor.filter.osc.tojson;

import com.illposed.osc.OSCMessage;

import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;
import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.Event;
import dk.quanenor.event.json.JsonEvent;
import dk.quanenor.event.osc.OscEvent;

import java.util.Iterator;

/**
 * OSCEvent to JSONEvent conversion filter
 * Converts the OSCMessages of an OSCEvent (bundles flattened) to a JSON array
 */
public final class OscToJsonFilter extends AbstractFilter
{

	@Override
	protected final void configure() {}
	
	@Override
	public final void process(Event event, FilterSink filter) {
		// The cast runs before the enabled check, so input that is not an OscEvent fails even
		// while disabled.
		OscEvent osc = (OscEvent)event;
		
		if (isEnabled()) {
			int c = 0;
			// Message "/a" with arguments 1 and "x" gives [["/a",1,"x"]]; no messages give [].
			StringBuilder appendTo = new StringBuilder().append("[");
			Iterator iterator = osc.getMessages().iterator();
			
			while (true) {
				if (iterator.hasNext()) {
					// c marks that one message is written, so commas go only between messages.
					if(c != 0) 
						appendTo.append(",");
					else
						c += 1;
			} else 
				break;
				
				OSCMessage m = (OSCMessage) iterator.next();
				appendTo.append("[");
				appendTo.append("\"");
				appendTo.append(escape(m.getAddress()));
				appendTo.append("\"");
				Object[] attrAll = m.getArguments();
				for (Object attr : attrAll) {
					appendTo.append(",");
					if (attr instanceof String)
					{
						appendTo.append("\"");
						appendTo.append(escape(attr));
						appendTo.append("\"");
					}
					else if (attr instanceof Integer || attr instanceof Float || attr instanceof Double || attr instanceof Long || attr instanceof Boolean)
					{
						// Numbers and booleans are written bare; other argument types are written as null.
						appendTo.append(attr);
					}
					else
						appendTo.append("null");
				}
				appendTo.append("]");
			}
			appendTo.append("]");
			sendDefault(new JsonEvent(appendTo.toString().getBytes()));
		}
 	}

	// escapes backslashes and quotes so the text stays inside a JSON string
	private static String escape(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	protected final void writeSettings(XmlWriter writer) {}

	@Override
	protected final void readSettings(XmlReader settings, String node) {}

	@Override
	protected final void start() {}

}
