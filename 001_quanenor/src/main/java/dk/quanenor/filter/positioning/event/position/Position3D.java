/*
 * Extends Position2D with speed, heading and pitch, all fixed at construction and exposed only
 * through getters. Equals compares these three fields by their double bit patterns and then defers
 * to Position2D for altitude, state, name and coordinates. Every copy entry point, including
 * copyPosition2D and copyIdentifiedPosition, is overridden to call copyPosition3D, so a copy made
 * through any of them carries all eight constructor values.
 */
package dk.quanenor.filter.positioning.event.position;

import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.DoubleEvent;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.event.PairEvent;

public final class Position3D extends Position2D {

    /**
     * These 0.0 initializers are overwritten by the constructor, which assigns all three fields.
     */
    private double speed = 0.0D;
    private double heading = 0.0D;
    private double pitch = 0.0D;

    public final double getSpeed() {
        return speed;
    }

    public final double getHeading() {
        return heading;
    }

    private Position3D(String pName, double pX, double pY, double pAltitude, double pSpeed, double pHeading, double pPitch, ChangeType pState) {
        super(pName, pX, pY, pAltitude, pState);
        speed = pSpeed;
        heading = pHeading;
        pitch = pPitch;
    }

    @Override
    public final boolean equals(Object pObject) {
        if (pObject == null) {
            return false;
        }
        if (getClass() != pObject.getClass()) {
            return false;
        }

        Position3D localPosition3D = (Position3D) pObject;
        // Bit-pattern comparison treats NaN as equal to NaN and 0.0 as different from -0.0, for
        // each of the three fields.
        if (Double.doubleToLongBits(speed) != Double.doubleToLongBits(localPosition3D.speed)) {
            return false;
        }
        if (Double.doubleToLongBits(heading) != Double.doubleToLongBits(localPosition3D.heading)) {
            return false;
        }
        if (Double.doubleToLongBits(pitch) != Double.doubleToLongBits(localPosition3D.pitch)) {
            return false;
        }
        return super.equals(pObject);
    }

    @Override
    public final String toString() {
        // For example, name p at 1.0, 2.0 with altitude 3.0, speed 4.0, heading 90.0 and pitch 0.0
        // prints "p: 1.0, 2.0 - 3.0 - 4.0x90.0 - 0.0" followed by the bracketed state.
        return getName() + ": " + getValue() + ", " + getSecondValue() + " - " + getAltitude() + " - " + speed + "x" + heading + " - " + pitch + " [" + getState() + "]";
    }

    private Position3D copyPosition3D() {
        // The state is passed along, so the copy keeps the lifecycle value of the original.
        return new Position3D(getName(), getValue(), getSecondValue(), getAltitude(), speed, heading, pitch, getState());
    }

    public final double getPitch() {
        return pitch;
    }

    @Override
    public final Position2D copyPosition2D() {
        return copyPosition3D();
    }

    @Override
    public final IdentifiedPosition copyIdentifiedPosition() {
        return copyPosition3D();
    }

    @Override
    public final Event duplicate() {
        return copyPosition3D();
    }

    @Override
    public final PairEvent copyPair() {
        return copyPosition3D();
    }

    @Override
    public final DoubleEvent copy() {
        return copyPosition3D();
    }
}
