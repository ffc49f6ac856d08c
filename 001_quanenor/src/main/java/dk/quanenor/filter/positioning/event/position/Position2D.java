/*
 * A two-coordinate identified position that adds an altitude, kept as its own field rather than as
 * a third event value. Copy entry points route through copyPosition2D, which Position3D overrides,
 * so a copy keeps the runtime subtype together with the altitude and the state.
 */
package dk.quanenor.filter.positioning.event.position;

import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.DoubleEvent;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.event.PairEvent;

public class Position2D extends IdentifiedPosition {

    private double altitude = 0.0D;

    public final double getAltitude() {
        return altitude;
    }

    public final void setAltitude(double pAltitude) {
        altitude = pAltitude;
    }

    public Position2D(String pName, double pX, double pY, double pAltitude, ChangeType pState) {
        super(pName, pX, pY, pState);
        // The altitude is assigned after the superclass has set the name, the coordinates and the
        // state.
        altitude = pAltitude;
    }

    @Override
    public String toString() {
        // For example, name p at 1.0, 2.0 with altitude 30.0 prints "p: 1.0, 2.0 - 30.0" followed
        // by the bracketed state.
        return getName() + ": " + getValue() + ", " + getSecondValue() + " - " + altitude + " [" + getState() + "]";
    }

    @Override
    public boolean equals(Object pObject) {
        if (pObject == null) {
            return false;
        }
        if (getClass() != pObject.getClass()) {
            return false;
        }
        Position2D localPosition2D = (Position2D) pObject;
        // Comparing bit patterns makes NaN equal NaN, while 0.0 and -0.0 count as different.
        if (Double.doubleToLongBits(altitude) != Double.doubleToLongBits(localPosition2D.altitude)) {
            return false;
        }
        return super.equals(pObject);
    }

    public Position2D copyPosition2D() {
        return new Position2D(getName(), getValue(), getSecondValue(), altitude, getState());
    }

    @Override
    public IdentifiedPosition copyIdentifiedPosition() {
        return copyPosition2D();
    }

    @Override
    public Event duplicate() {
        return copyPosition2D();
    }

    @Override
    public PairEvent copyPair() {
        return copyPosition2D();
    }

    @Override
    public DoubleEvent copy() {
        return copyPosition2D();
    }
}
