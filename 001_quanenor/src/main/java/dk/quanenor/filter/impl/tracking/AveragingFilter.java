/*
 * Tracks one scalar signal for TrackingFilter: update derives velocity and acceleration by finite
 * differences between successive samples, and predict extrapolates the latest value over a time
 * span using averages of recent velocities and accelerations, then smooths the extrapolated
 * positions with a moving mean. Window lengths are read from the owning TrackingFilter on every
 * predict. In circular mode the values are degrees, and jumps across 0/360 are unwrapped.
 */
package dk.quanenor.filter.impl.tracking;

import java.util.Iterator;
import java.util.LinkedList;

final class AveragingFilter {
	private TrackingFilter owner;

	private final boolean circular;
	
	/**
	 * NaN marks "no sample yet"; velocity needs two updates and acceleration three before they
	 * become numbers.
	 */
	private double lastValue, lastVelocity, lastAcceleration;
	
	private LinkedList positions, velocities, accelerations;

	AveragingFilter(TrackingFilter owner) {
		this(owner, false);
	}

	AveragingFilter(TrackingFilter owner, boolean circular) {
		this.owner = owner;
		this.circular = circular;

		lastValue = Double.NaN;
		lastVelocity = Double.NaN;
		lastAcceleration = Double.NaN;

		positions = new LinkedList();
		velocities = new LinkedList();
		accelerations = new LinkedList();
	}

	public final void update(double value, double elapsedMs) {
		double velocity = Double.NaN, acceleration = Double.NaN;

		if (!Double.isNaN(lastValue)) {
			// Takes the short way round: 359 then 1 gives diff -358, which becomes -358 + 360 = 2.
			if (circular) {
				double diff = value - lastValue;
				
				if (Math.abs(diff) > 180.0) {
					diff += Math.signum(0 - diff) * 360.0;
				}

				velocity = diff / elapsedMs;
			} else
				velocity = (value - lastValue) / elapsedMs;
		}

		if (!Double.isNaN(lastVelocity))
			acceleration = (velocity - lastVelocity) / elapsedMs;

		lastValue = value;
		lastVelocity = velocity;
		lastAcceleration = acceleration;
	}

	public final double predict(double elapsedMs) {
		// Undefined rates count as zero so the averages stay finite.
		double velocity = Double.isNaN(lastVelocity) ? 0 : lastVelocity;
		double acceleration = Double.isNaN(lastAcceleration) ? 0 : lastAcceleration;

		velocities.addLast(velocity);
		if (velocities.size() > owner.velocityWindow)
			velocities.removeFirst();
		accelerations.addLast(acceleration);
		if (accelerations.size() > owner.accelerationWindow)
			accelerations.removeFirst();

		double avgAccel = 0, avgVel = 0, avgPos = 0;
		for (Iterator it = accelerations.iterator(); it.hasNext();)
			avgAccel += ((Double) it.next()).doubleValue();
		if (!accelerations.isEmpty())
			avgAccel /= accelerations.size();
		for (Iterator it = velocities.iterator(); it.hasNext();)
			avgVel += ((Double) it.next()).doubleValue();
		if (!velocities.isEmpty())
			avgVel /= velocities.size();

		// Constant-acceleration extrapolation; e.g. value 10, average velocity 0.01 per ms and no
		// acceleration, 100 ms ahead, gives 11.
		double output = lastValue + elapsedMs * avgVel + 0.5 * Math.pow(elapsedMs, 2) * avgAccel;
		// An angle is unwrapped to lie within 180 of the previous position, so 359 then 1 average
		// to 0, not 180.
		if (circular && !positions.isEmpty())
			output += Math.rint((((Double) positions.getLast()).doubleValue() - output) / 360.0) * 360.0;
		positions.addLast(output);

		if (positions.size() > owner.positionWindow)
			positions.removeFirst();
		for (Iterator it = positions.iterator(); it.hasNext();)
			avgPos += ((Double) it.next()).doubleValue();
		if (!positions.isEmpty())
			avgPos /= positions.size();
		
		// Brings the mean back into 0 to 360 degrees, e.g. -10 becomes 350.
		if (circular) {
			while (avgPos < 0)
				avgPos += 360.0;
			while (avgPos > 360.0)
				avgPos -= 360.0;
		}

		return avgPos;
	}
	
	
	@Override
	public final String toString() {
		return "Position: " + String.format("%.6f", lastValue) + ", Velocity: " + String.format("%.6f", lastVelocity) + ", Accel: " + String.format("%.6f", lastAcceleration); 
	}
}
