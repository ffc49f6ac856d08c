/*
 * Keeps the latest position of one tracked object and derives velocity, speed change and heading
 * rate by finite differences between successive samples. Each update call compares the incoming
 * state with the stored one. It then copies the new position, label and times into the wrapped
 * event, so the next call differences against this sample. The derived fields are only written
 * inside update and are read through the getters.
 */
package dk.quanenor.kinematics;

import dk.quanenor.filter.positioning.event.position.IdentifiedGeoPosition;
import dk.quanenor.filter.positioning.event.position.LabeledPosition;
import dk.quanenor.filter.positioning.event.position.Position2D;
import dk.quanenor.filter.event.PairEvent;
import dk.quanenor.filter.event.TimedEvent;
import dk.quanenor.filter.event.TripleEvent;

public final class MotionState extends TimedEvent {

    /**
     * x velocity in m/s
     */
    private double velocityX;
    /**
     * y velocity in m/s
     */
    private double velocityY;
    /**
     * z velocity in m/s
     */
    private double velocityZ;
    /**
     * heading rate in rotations/s
     */
    private double headingRate;
    /**
     * acceleration in m/s2
     */
    private double acceleration;
    /**
     * turn acceleration in rotations/s2
     */
    private double turnAcceleration;

    /**
     * Derived values start at zero, so the first update measures acceleration and turn
     * acceleration against a standing, non-turning object.
     */
    public MotionState(final PairEvent event) {
        super(event);
    }

    public final double getVelocityX() {
        return this.velocityX;
    }

    public final double getVelocityY() {
        return this.velocityY;
    }

    public final double getVelocityZ() {
        return this.velocityZ;
    }

    public final double getHeadingRate() {
        return this.headingRate;
    }

    public final double getAcceleration() {
        return this.acceleration;
    }

    public final double getTurnAcceleration() {
        return this.turnAcceleration;
    }

    /**
     * Computes all derivatives from the difference between the stored sample and the new one, then
     * adopts the new sample. The new state itself is only read.
     */
    public final void update(final MotionState newMotionState) {

        // Wall time is treated as milliseconds; two samples 2000 ms apart give deltaT = 2 s.
        final double deltaT = (newMotionState.getWallTime() - this.getWallTime()) / 1000.0;

        double deltaVX = 0, deltaVY = 0, deltaVZ = 0;
        double deltaAcc = 0;
        double deltaTurnRate = 0;
        double deltaTurnAcc = 0;

        // If the new sample is not later than the stored one, every derived value is reset to zero
        // instead of dividing by zero or a negative span. Position and times are still taken over
        // below.
        if (deltaT > 0) {
            deltaVX = (((PairEvent) newMotionState.getEvent()).getValue() - ((PairEvent) this.getEvent()).getValue()) / deltaT;
            deltaVY = (((PairEvent) newMotionState.getEvent()).getSecondValue() - ((PairEvent) this.getEvent()).getSecondValue()) / deltaT;

            if (newMotionState.getEvent() instanceof IdentifiedGeoPosition) {
                deltaVZ = (((TripleEvent) newMotionState.getEvent()).getThirdValue() - ((TripleEvent) this.getEvent()).getThirdValue()) / deltaT;
            }

            // Example: a move from (0,0) to (3,4) with deltaT = 2 gives vx = 1.5 and vy = 2, so
            // the speed is 2.5 m/s.
            double newVelocity = Math.sqrt(Math.pow(deltaVX, 2) + Math.pow(deltaVY, 2) + Math.pow(deltaVZ, 2));
            double oldVelocity = Math.sqrt(Math.pow(this.velocityX, 2) + Math.pow(this.velocityY, 2) + Math.pow(this.velocityZ, 2));

            // This is the change in speed, not in the velocity vector, so turning at constant
            // speed yields zero. From rest to 2.5 m/s over 2 s gives 1.25 m/s2.
            deltaAcc = (newVelocity - oldVelocity) / deltaT;

            /* heading rotation rate  */
            if (newMotionState.getEvent() instanceof Position2D) {
                double oldHeading = ((Position2D) this.getEvent()).getAltitude();
                double newHeading = ((Position2D) newMotionState.getEvent()).getAltitude();

                /* handle crossing of 360 */
                double deltaHeading = newHeading - oldHeading;
                // Picks the shorter way round the circle. Going from 350 to 10 gives -340, which
                // becomes +20.
                if (deltaHeading > 180) {
                    deltaHeading -= 360;
                } else if (deltaHeading < -180) {
                    deltaHeading += 360;
                }

                // Degrees become rotations: 20 degrees over 2 s gives 20/360/2, about 0.028
                // rotations/s.
                deltaTurnRate = (deltaHeading / 360.0) / deltaT;
                deltaTurnAcc = (deltaTurnRate - this.headingRate) / deltaT;
            }
        }

        /* Update the underlying position event */
        ((PairEvent) this.getEvent()).setValue(((PairEvent) newMotionState.getEvent()).getValue());
        ((PairEvent) this.getEvent()).setSecondValue(((PairEvent) newMotionState.getEvent()).getSecondValue());
        if (newMotionState.getEvent() instanceof IdentifiedGeoPosition) {
            ((TripleEvent) this.getEvent()).setThirdValue(((TripleEvent) newMotionState.getEvent()).getThirdValue());
        }
        if (this.getEvent() instanceof Position2D) {
            ((Position2D) this.getEvent()).setAltitude(((Position2D) newMotionState.getEvent()).getAltitude());
        }
        if (this.getEvent() instanceof LabeledPosition) {
            ((LabeledPosition) this.getEvent()).setLabel(((LabeledPosition) newMotionState.getEvent()).getLabel());
        }

        // Times and derived fields are written last because the calculations above read the old
        // wall time and the old velocities and heading rate.
        this.setTimes(newMotionState.getWallTime(), newMotionState.getNanoTime());
        this.velocityX = deltaVX;
        this.velocityY = deltaVY;
        this.velocityZ = deltaVZ;
        this.acceleration = deltaAcc;
        this.headingRate = deltaTurnRate;
        this.turnAcceleration = deltaTurnAcc;
    }
}
