package dk.quanenor.bullseyelite.domain;

import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.positioning.event.position.IdentifiedPosition;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

/**
 * Receives filtered events and forwards them to the post processor's current output.
 */
final class EventForwarder extends AbstractFilter {

    /**
     * Events are forwarded through this processor's outputs.
     */
    private PostProcessor processor;

    EventForwarder(PostProcessor processor) {
        this.processor = processor;
    }

    @Override
    protected final void start() {
    }

    @Override
    protected final void configure() {
    }

    protected final void onStop() {
    }

    @Override
    protected final void writeSettings(XmlWriter w) {
    }

    @Override
    protected final void readSettings(XmlReader r, String path) {
    }

    /**
     * The label is read from outputType on every event, so setOutputType takes effect immediately.
     * The event is cast to IdentifiedPosition before forwarding.
     */
    @Override
    public final void process(Event ev, FilterSink control) {
        IdentifiedPosition castEvent = (IdentifiedPosition) ev;
        this.processor.sendTo(this.processor.outputType.getLabel(), castEvent);
    }
}
