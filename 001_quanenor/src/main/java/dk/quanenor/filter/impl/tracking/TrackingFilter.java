/*
 * Adds a second stage to PositionPredictor: after the base blending, x, y and, when present, the
 * heading and 2D altitude each go through their own AveragingFilter and are replaced by its
 * prediction resetInterval milliseconds ahead. A gap longer than resetInterval since the previous
 * call rebuilds all four filters.
 */
package dk.quanenor.filter.impl.tracking;

import dk.quanenor.filter.positioning.event.position.Position2D;
import dk.quanenor.filter.event.PairEvent;
import dk.quanenor.filter.event.TripleEvent;

/**
 * A position filter that is more complex than the {@link PositionPredictor}, 
 * by taking acceleration and additional values such as the target heading
 * into consideration.
 */
public final class TrackingFilter extends PositionPredictor {
	/**
	 * Package-visible because AveragingFilter reads these window lengths from its owner.
	 */
	final int velocityWindow, accelerationWindow, positionWindow;
	private final double resetInterval;

	private AveragingFilter xFilter, yFilter, headingFilter, angularFilter;
	
	public TrackingFilter(double maxDistance, double maxAngle, double resetInterval, int positionWindow, int velocityWindow, int accelerationWindow) {
		super(maxDistance, maxAngle);
		this.resetInterval = resetInterval;
		this.positionWindow = positionWindow;
		this.velocityWindow = velocityWindow;
		this.accelerationWindow = accelerationWindow;
		
		xFilter = new AveragingFilter(this);
		yFilter = new AveragingFilter(this);
		headingFilter = new AveragingFilter(this);
		angularFilter = new AveragingFilter(this, true);
	}
	
	@Override
	public final PairEvent apply(PairEvent data) {
		double now = System.nanoTime() / 1000000d;
		// Taken before super.apply, which overwrites lastTime.
		double elapsedMs = now - lastTime; 
				
		data = super.apply(data);
		
		// With resetInterval 0, any positive gap rebuilds the filters, so each update is a first
		// sample with zero velocity, and the result equals the base-smoothed input.
		if (elapsedMs > resetInterval) {
			xFilter = new AveragingFilter(this);
			yFilter = new AveragingFilter(this);
			headingFilter = new AveragingFilter(this);
			angularFilter = new AveragingFilter(this, true);
		}
		
		// A gap of zero or less would give update a zero or negative divisor, so only the base
		// smoothing is applied.
		if (elapsedMs <= 0)
			return data;
	
		xFilter.update(data.getValue(), elapsedMs);
		yFilter.update(data.getSecondValue(), elapsedMs);
		if (data instanceof TripleEvent)
			headingFilter.update(((TripleEvent)data).getThirdValue(), elapsedMs);
		if (data instanceof Position2D)
			angularFilter.update(((Position2D)data).getAltitude(), elapsedMs);
		
		
		double x = xFilter.predict(resetInterval);
		double y = yFilter.predict(resetInterval);
		double heading = headingFilter.predict(resetInterval);
		double angular = angularFilter.predict(resetInterval);
		
		data.setValue(x);
		data.setSecondValue(y);
		
		if (data instanceof TripleEvent) 
			((TripleEvent)data).setThirdValue(heading); 

		if (data instanceof Position2D)
			((Position2D)data).setAltitude(angular);
		
		return data;
	}
}
