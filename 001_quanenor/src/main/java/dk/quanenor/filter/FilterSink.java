package dk.quanenor.filter;

import dk.quanenor.filter.event.Event;

/**
 * Filters must implement FilterSink if they can be wired together in a Filter tree
 */
public interface FilterSink {
        /**
         * Handles one event; source is the filter that sent it.
         */
        public void process(Event event, FilterSink source);
}
