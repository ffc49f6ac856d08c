/*
 * Refreshes tracking through a sink: apply attaches this object, switches processing off and back
 * on, then lets the sink process; update always reports true.
 */
package dk.quanenor.bullseyelite.domain.config;

import dk.quanenor.bullseyelite.domain.Sink;
import dk.quanenor.bullseyelite.domain.Updatable;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

public final class GridRefresher implements Updatable {
	public final synchronized float apply(Sink sinkAdapter) {
		sinkAdapter.attach(this);
		// Refresh
		TrackingCore.getInstance().setProcessing(false);
		TrackingCore.getInstance().setProcessing(true);
		// Process
		sinkAdapter.process();

		return 0.0f;
	}

	@Override
	public final boolean update() {
		return true;
	}
}
