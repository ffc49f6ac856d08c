/*
 * Forwards each incoming event unchanged to the default pin and has no settings.
 * AbstractFilter.sendTo drops the event while the filter is disabled and duplicates it for every
 * attached sink except the last.
 */
package dk.quanenor.filter.passthrough;

import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;
import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.Event;

public final class PassThroughFilter extends AbstractFilter {

	@Override
	public final void process(Event event, FilterSink owner) {
		sendDefault(event);
	}
	
	@Override
	protected final void configure() {}

	@Override
	protected final void writeSettings(XmlWriter writer) {}

	@Override
	protected final void readSettings(XmlReader settings, String node) {}

	@Override
	protected final void start() {}
}
