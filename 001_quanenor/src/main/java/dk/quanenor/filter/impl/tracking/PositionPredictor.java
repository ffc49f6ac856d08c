/*
 * Smooths each event in place and returns the same object; coordinate smoothing and angle
 * smoothing run independently, and a limit of zero or less switches either one off. Blending state
 * persists across calls, so one instance serves one stream of readings. Each apply stamps lastTime
 * in milliseconds, which getElapsed and subclasses read to measure the gap between calls.
 */
package dk.quanenor.filter.impl.tracking;

import dk.quanenor.filter.positioning.event.position.LabeledPosition;
import dk.quanenor.filter.positioning.event.position.Position2D;
import dk.quanenor.math.Angle;
import dk.quanenor.math.Axis;
import dk.quanenor.math.Vector;
import dk.quanenor.filter.event.PairEvent;
import dk.quanenor.filter.event.TripleEvent;

/**
 * Smooths positions and angles by blending each new value with the previous
 * one, unless it jumped further than the configured limit.
 */
public class PositionPredictor {

	/**
	 * MAX_VALUE makes the first reading look like a huge jump, so it is taken as is.
	 */
	private double lastX = Double.MAX_VALUE, lastY = Double.MAX_VALUE,
			lastHeading = Double.MAX_VALUE,
			lastAngle = Double.MAX_VALUE;
	protected double lastTime;
	private final double maxDistance, maxAngle;
	private Vector lastAngularVector = Vector.ZERO;

	public PositionPredictor(double maxDistance, double maxAngle) {
		lastTime = System.nanoTime() / 1000000d;
		this.maxDistance = maxDistance;
		this.maxAngle = maxAngle;
	}

	public PairEvent apply(PairEvent entry) {
		if (maxDistance > 0) {
			double distance = Math.sqrt(Math.pow(entry.getValue() - lastX, 2) + Math.pow(entry.getSecondValue() - lastY, 2));

			if (distance > maxDistance) {
				lastX = entry.getValue();
				lastY = entry.getSecondValue();

				if (entry instanceof TripleEvent)
					lastHeading = ((TripleEvent) entry).getThirdValue();
			} else {
				// Moving it slowly.
				lastX = entry.getValue() * (distance / maxDistance) + lastX * (1 - (distance / maxDistance));
				lastY = entry.getSecondValue() * (distance / maxDistance) + lastY * (1 - (distance / maxDistance));

				if (entry instanceof TripleEvent)
					lastHeading = ((TripleEvent) entry).getThirdValue() * (distance / maxDistance) + lastHeading * (1 - (distance / maxDistance));
			}

			entry.setValue(lastX);
			entry.setSecondValue(lastY);
			if (entry instanceof TripleEvent)
				((TripleEvent) entry).setThirdValue(lastHeading);
		}

		if (maxAngle > 0) {
			if (entry instanceof Position2D) {
				final Position2D pos = (Position2D) entry;
				// Shortest angular gap: last 350 and new 10 give min(340, 20) = 20.
				final double diff = Math.min(Math.abs(pos.getAltitude() - lastAngle), Math.abs(360 - Math.abs(lastAngle - pos.getAltitude())));

				if (diff > maxAngle) {
					lastAngle = pos.getAltitude();
				} else {
					Angle currentAngle = Angle.FACTORY.fromDegrees(pos.getAltitude());
					Angle existingAngle = Angle.FACTORY.fromDegrees(lastAngle); 
					
					lastAngle = Angle.FACTORY.
						toDegrees(
								(
								currentAngle.scale( diff/maxAngle).
								add(
								existingAngle.scale( 1 - (diff/maxAngle)))
								)
								);
					
					// The blended angle can come out negative; adding one turn of 360 brings it
					// back.
					if (lastAngle < 0) {
						lastAngle += 360.0;
					}
				}

				pos.setAltitude(lastAngle);
			} else if (entry instanceof LabeledPosition) {
				LabeledPosition lpos = (LabeledPosition)entry;
				// The larger of the two axis differences decides between snapping and
				// interpolating.
				double diff = Math.max(lpos.getLabel().component(Axis.X).difference(lastAngularVector.component(Axis.X)),
						lpos.getLabel().component(Axis.Y).difference(lastAngularVector.component(Axis.Y)));
				
				if (diff > maxAngle)
					lastAngularVector = lpos.getLabel().copyVector();
				else {
					lastAngularVector = lastAngularVector.interpolate(lpos.getLabel(), diff / maxAngle );
				}
				
				lpos.setLabel(lastAngularVector);
			}
		}

		// Stamped after smoothing; TrackingFilter reads the old value before calling this method.
		lastTime = System.nanoTime() / 1000000d;
		
		return entry;
	}

	public final double getElapsed() {
		return (System.nanoTime() / 1000000d) - lastTime;
	}
}
