/*
 * Routes position events to one TrackingFilter per event name, creating it on first use with the
 * current limits and smoothing windows, and forwards the smoothed event. A daemon thread started
 * by start sweeps the map every maxAge milliseconds and drops predictors idle longer than that, so
 * a name that reappears starts fresh. The map itself is the lock shared by the sweeper, process
 * and the setters; it exists only after start, so start must come before them. Changing a limit or
 * a window clears the map, because existing predictors keep the values they were built with.
 */
package dk.quanenor.filter.impl.tracking;

import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.event.PairEvent;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Smooths and predicts positions per event name, and drops predictors
 * that have not been updated within the maximum age.
 */
public class PredictiveTracker extends AbstractFilter implements Runnable {
	private double maxDistance;
	private double maxAngle;
	private long maxAge;

	private transient Map cache;
	private int positionSmooth, velocitySmooth, accelerationSmooth;
	private double forwardPrediction;

	@Override
	public void run() {
		while (true) {
			synchronized (cache) {
				for (Iterator i = cache.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();

					if (((PositionPredictor) entry.getValue()).getElapsed() > maxAge) {
						i.remove();
					}
				}
			}
			try {
				// maxAge doubles as the sweep period; a negative value makes sleep throw and ends
				// the thread.
				Thread.sleep(maxAge);
			} catch (InterruptedException e) {
				// An interrupt is logged and the sweep loop carries on.
				Logger.getLogger(PredictiveTracker.class.getName()).log(Level.SEVERE, null, e);
			}
		}
	}

	public final double getMaxDistance() {
		return maxDistance;
	}

	public final void setMaxDistance(double max) {
		if (this.maxDistance != max) {
			synchronized (cache) {
				// Existing predictors hold maxDistance in a final field, so they are discarded to
				// pick up the new value.
				cache.clear();
				this.maxDistance = max;
			}
		}
	}

	public final double getMaxAngle() {
		return maxAngle;
	}

	public final void setMaxAngle(double max) {
		if (this.maxAngle != max) {
			synchronized (cache) {
				cache.clear();
				this.maxAngle = max;
			}
		}
	}

	public final void setMaxAge(long maxAge) {
		if (this.maxAge != 1000)
			this.maxAge = 1000;
	}

	@Override
	protected final void configure() {
		maxDistance = 0.01;
		maxAngle = 5; // Max 5 degree jump in heading
		maxAge = 50;

		forwardPrediction = 0;
		positionSmooth = 2;
		velocitySmooth = 2;
		accelerationSmooth = 5;
	}

	@Override
	protected final void start() {
		cache = new HashMap();

		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	@Override
	protected final void writeSettings(XmlWriter wrt) {
		wrt.write("<settings" +
				" forwardPrediction=\"" + forwardPrediction + "\"" +
				" maxAge=\"" + maxAge + "\"" +
		        " maxDistance=\""+maxDistance+"\"" +
		        " maxAngle=\""+maxAngle+"\"" +
		        " positionSmooth=\"" + positionSmooth + "\"" + 
		        " velocitySmooth=\"" + velocitySmooth + "\"" +
		        " accelerationSmooth=\"" + accelerationSmooth + "\"" +
		        "/>");
	}

	@Override
	protected final void readSettings(XmlReader settings, String node) {
		// maxAngle, forwardPrediction and maxDistance are assigned without clearing the map, so
		// predictors already built keep their old values.
		maxAge = settings.getLong(node + "/settings/@maxAge", maxAge);
		maxAngle = settings.getDouble(node + "/settings/@maxAngle", maxAngle);
		forwardPrediction = settings.getDouble(node + "/settings/@forwardPrediction", forwardPrediction);
		maxDistance = settings.getDouble(node + "/settings/@maxDistance", maxDistance);

		int ps = settings.getInt(node+"/settings/@positionSmooth", positionSmooth);
		// A changed window size clears the map, as the limit setters do.
		if (positionSmooth != ps) {
			this.positionSmooth = ps;
			synchronized (cache) {
				cache.clear();
			}
		}
		ps = settings.getInt(node+"/settings/@velocitySmooth", velocitySmooth);
		if (velocitySmooth != ps) {
			this.velocitySmooth = ps;
			synchronized (cache) {
				cache.clear();
			}
		}
		ps = settings.getInt(node + "/settings/@accelerationSmooth", accelerationSmooth);
		if (accelerationSmooth != ps) {
			this.accelerationSmooth = ps;
			synchronized (cache) {
				cache.clear();
			}
		}
	}

	@Override
	public final void process(Event event, FilterSink fs) {
		final PairEvent positionEvent = (PairEvent) event;

		if (this.isEnabled()) {
			PositionPredictor tracking;
			synchronized (cache) {
				if ((tracking = (PositionPredictor) cache.get(positionEvent.getName())) == null) {
					// forwardPrediction becomes the TrackingFilter's resetInterval, which is both
					// its reset threshold and its prediction horizon.
					tracking = new TrackingFilter(maxDistance, maxAngle, forwardPrediction, positionSmooth, velocitySmooth, accelerationSmooth);
					cache.put(positionEvent.getName(), tracking);
				}
			}

			// apply mutates and returns the same event, and that event is what gets sent on.
			sendDefault(tracking.apply(positionEvent));
		}
	}

}
