package dk.quanenor.bullseyelite.domain;

import dk.quanenor.pipeline.core.EventControl;
import dk.quanenor.pipeline.core.PipelineNode;
import dk.quanenor.pipeline.core.event.PipelineEvent;
import dk.quanenor.pipeline.modules.tracking.event.CursorEvent;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

/**
 * Receives filtered events and forwards them to the post processor's current output.
 */
final class EventForwarder extends PipelineNode {

    /**
     * Events are forwarded through this processor's outputs.
     */
    private PostProcessor processor;

    EventForwarder(PostProcessor processor) {
        this.processor = processor;
    }

    @Override
    protected final void onStart() {
    }

    @Override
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
     * The event is cast to CursorEvent before forwarding.
     */
    @Override
    public final void onEvent(PipelineEvent ev, EventControl control) {
        CursorEvent castEvent = (CursorEvent) ev;
        this.processor.sendToOutput(this.processor.outputType.getLabel(), castEvent);
    }
}
