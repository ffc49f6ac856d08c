/*
 * A named three-coordinate event that also carries a mutable ChangeType state, which lets a
 * tracker mark it with values such as APPEARED, CHANGED or DISAPPEARED. The copyTriple, copyPair,
 * copy and duplicate methods here all delegate to copyIdentifiedGeoPosition, so the copy keeps the
 * name, the three values and the state.
 */
package dk.quanenor.filter.positioning.event.position;

import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.DoubleEvent;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.event.PairEvent;
import dk.quanenor.filter.event.StateHolder;
import dk.quanenor.filter.event.TripleEvent;

public class IdentifiedGeoPosition extends TripleEvent implements Event, StateHolder {

    public IdentifiedGeoPosition(String pName, double pX, double pY, double pZ, ChangeType pState) {
        super(pName, pX, pY, pZ);
        state = pState;
    }

    @Override
    public boolean equals(Object pObject) {
        if (pObject == null) {
            return false;
        }
        // Exact class comparison rather than instanceof means a subclass instance never equals a
        // plain IdentifiedGeoPosition, even with the same name, coordinates and state.
        if (getClass() != pObject.getClass()) {
            return false;
        }
        IdentifiedGeoPosition localIdentifiedGeoPosition = (IdentifiedGeoPosition) pObject;
        if (state != localIdentifiedGeoPosition.state) {
            return false;
        }
        // Name and coordinates are compared by the superclass once the state matches.
        return super.equals(pObject);
    }

    @Override
    public String toString() {
        return getName() + ": " + getValue() + ", " + getSecondValue() + ", " + getThirdValue() + " [" + state + "]";
    }

    /**
     * Set by the constructor and replaced through setState.
     */
    private ChangeType state;

    @Override
    public final ChangeType getState() {
        return state;
    }

    @Override
    public final void setState(ChangeType pState) {
        state = pState;
    }

    public IdentifiedGeoPosition copyIdentifiedGeoPosition() {
        // Builds a new instance from the current name, three values and state, and LabeledPosition
        // overrides this to add its label.
        return new IdentifiedGeoPosition(getName(), getValue(), getSecondValue(), getThirdValue(), state);
    }

    @Override
    public TripleEvent copyTriple() {
        return copyIdentifiedGeoPosition();
    }

    @Override
    public PairEvent copyPair() {
        return copyIdentifiedGeoPosition();
    }

    @Override
    public DoubleEvent copy() {
        return copyIdentifiedGeoPosition();
    }

    @Override
    public Event duplicate() {
        return copyIdentifiedGeoPosition();
    }
}
