/*
 * A named two-coordinate event with a mutable ChangeType state, used as the base of Position2D and
 * Position3D. Each copy entry point here calls copyIdentifiedPosition, which those subclasses
 * override so that a copy keeps the runtime subtype and its extra fields.
 */
package dk.quanenor.filter.positioning.event.position;

import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.DoubleEvent;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.event.PairEvent;
import dk.quanenor.filter.event.StateHolder;

public class IdentifiedPosition extends PairEvent implements Event, StateHolder {

    /**
     * Holds the lifecycle value a tracker sets before forwarding the event.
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

    public IdentifiedPosition(String pName, double pX, double pY, ChangeType pState) {
        super(pName, pX, pY);
        state = pState;
    }

    @Override
    public boolean equals(Object pObject) {
        if (pObject == null) {
            return false;
        }
        // Requiring the exact same class keeps equality symmetric down the subclass chain, so a
        // Position2D never equals an IdentifiedPosition.
        if (getClass() != pObject.getClass()) {
            return false;
        }
        IdentifiedPosition localIdentifiedPosition = (IdentifiedPosition) pObject;
        if (state != localIdentifiedPosition.state) {
            return false;
        }
        // The superclass comparison covers name and the two values.
        return super.equals(pObject);
    }

    @Override
    public String toString() {
        // For example, name a at 1.0, 2.0 prints as "a: 1.0, 2.0" followed by the state in
        // brackets.
        return getName() + ": " + getValue() + ", " + getSecondValue() + " [" + state + "]";
    }

    public IdentifiedPosition copyIdentifiedPosition() {
        return new IdentifiedPosition(getName(), getValue(), getSecondValue(), state);
    }

    @Override
    public PairEvent copyPair() {
        return copyIdentifiedPosition();
    }

    @Override
    public DoubleEvent copy() {
        return copyIdentifiedPosition();
    }

    @Override
    public Event duplicate() {
        return copyIdentifiedPosition();
    }
}
