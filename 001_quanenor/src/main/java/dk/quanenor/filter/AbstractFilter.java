package dk.quanenor.filter;

import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;
import dk.quanenor.filter.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A filter with a number of output pins, each feeding input into some other filters.
 * The concrete class should use sendTo(OUTPUT_PIN, event) to send events around.
 */
public abstract class AbstractFilter implements FilterSink {
	private final Map pins = new HashMap();
	private boolean enabled = true;

	protected abstract void configure();
	protected abstract void writeSettings(XmlWriter writer);
	protected abstract void readSettings(XmlReader settings, String node);
	protected abstract void start();
	
	public AbstractFilter() {
		// The default pin exists before configure() and start() run. Both run here, before
		// subclass field initializers, so they must not rely on those fields.
		addPin("default");
		configure();
		start();
	}
	
	protected final void sendDefault(Event event) {
		sendTo("default", event);
	}
	
	public final void sendTo(String pinName, Event event) {
		// A disabled filter drops the event silently.
		if (!enabled) {
			return;
		}
		
		List pipelines;
		synchronized(pins) {
			pipelines = (List) pins.get(pinName);
		}
		// Sending to a pin never created by addPin throws instead of dropping the event.
		if (pipelines == null) {
			throw new UnsupportedOperationException("Cannot send output to a non-existing output pin: " + pinName);
		}
		
		int count = 1;
		// The pin's list stays locked for the whole delivery, so attachTo on this pin waits until
		// every sink has returned.
		synchronized (pipelines) {
			for (Object pipelineObject: pipelines) //events duplicated to multiple filters
			{
				FilterSink filter = (FilterSink) pipelineObject;
				// A failing sink is caught here, so the sinks after it still receive the event.
				try {
					// Every sink but the last gets its own duplicate and the last gets the
					// original: three sinks make two copies, one sink none.
					if (!(count == pipelines.size())) { //last one, no need to clone instance
						filter.process(event.duplicate(), this);
					} else 
						filter.process(event, this);
				} catch (ClassCastException ce) {
				} catch (Exception e) {
					e.printStackTrace();
				}
				count++;
			}				
		}
	}

	
	/**
	 * Attach different filter to an output of this filter
	 * @param filter the filter is attached to the default output of this filter
	 */
	public final void attachDefault(FilterSink filter) {
		attachTo("default", filter);
	}
	
	/**
	 * Attach different filter to an output of this filter
	 * @param pinName Name of the output pin
	 * @param filter the filter is attached to chosen output of this filter
	 */
	public final void attachTo(String pinName, FilterSink filter) {
		List pipelines;
		synchronized(pins) {
			pipelines = (List) pins.get(pinName);
		}
		if (pipelines == null) {
			throw new UnsupportedOperationException("Cannot attach a filter to a non-existing output pin: " + pinName);
		}
		synchronized (pipelines) {
			// A sink attached twice receives each event twice.
			pipelines.add(filter);
		}
	}
	
	/**
	 * Add a filter output pin
	 * @param name Output pin name
	 */
	public final void addPin(String name) {
		synchronized (pins) {
			// Re-adding an existing pin replaces its list, detaching its sinks.
			pins.put(name, new ArrayList());			
		}
	}
	
	/**
	 * Is filter enabled
	 * @return true if the filter is enabled
	 */
	public final boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Set filter enabled
	 * @param state true to enable the filter
	 */
	public void setEnabled(boolean state)
	{
		enabled = state;
	}

	/**
	 * Save filter state
	 * @param writer target of the XML output
	 */
	public final void writeXml(XmlWriter writer) {
		writer.write("<filter class=\"" + getClass().getCanonicalName() + "\" enabled=\"" + enabled + "\">");
		writer.indent();
		writeSettings(writer);
		writer.unindent();
		writer.write("</filter>");
	}
	
	/**
	 * Load filter; on failure the filter is reconfigured and disabled
	 * @param settings source of the configuration
	 * @param node path of this filter's node in the settings
	 */
	public final void loadConfig(XmlReader settings, String node) {
		try {
			readSettings(settings, node);
			// The enabled flag is applied only after readSettings succeeds.
			setEnabled(settings.getBoolean(node + "/@enabled"));
			System.out.println("Loaded filter of class: " + this.getClass());
		} catch(Throwable t) {
			System.out.println("Error loading filter");
			t.printStackTrace();
			// On any failure, defaults are restored and the filter stays disabled.
			configure();
			setEnabled(false);
		}
	}
}
