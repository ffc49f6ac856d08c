/*
 * A three-coordinate identified position that also carries a Vector label. Every copy entry point,
 * including the inherited copyIdentifiedGeoPosition, is overridden to call copyLabeledPosition, so
 * a copy made through any of them is a LabeledPosition. That copy gets label.copyVector() rather
 * than the original label reference. Equality adds the label to the state, name and coordinate
 * checks made up the chain.
 */
package dk.quanenor.filter.positioning.event.position;

import dk.quanenor.math.Vector;
import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.DoubleEvent;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.event.PairEvent;
import dk.quanenor.filter.event.TripleEvent;

public final class LabeledPosition extends IdentifiedGeoPosition {

    private Vector label;

    public final Vector getLabel() {
        return label;
    }

    public final void setLabel(Vector pLabel) {
        label = pLabel;
    }

    private LabeledPosition(String pName, double pX, double pY, double pZ, Vector pLabel, ChangeType pState) {
        super(pName, pX, pY, pZ, pState);
        label = pLabel;
    }

    @Override
    public final String toString() {
        return getName() + ": " + getValue() + ", " + getSecondValue() + ", " + getThirdValue() + " - " + label + " [" + getState() + "]";
    }

    @Override
    public final boolean equals(Object pObject) {
        if (pObject == null) {
            return false;
        }
        if (getClass() != pObject.getClass()) {
            return false;
        }
        LabeledPosition localLabeledPosition = (LabeledPosition) pObject;
        // Labels match when they are the same reference, including both null, or when equals
        // reports them equal; a null label against a non-null one fails the check.
        if (label != localLabeledPosition.label && (label == null || !label.equals(localLabeledPosition.label))) {
            return false;
        }

        // State is checked next by IdentifiedGeoPosition, and then name and coordinates.
        return super.equals(pObject);
    }

    private LabeledPosition copyLabeledPosition() {
        // The label must be non-null here, because copyVector is called on it and a null label
        // throws NullPointerException.
        return new LabeledPosition(getName(), getValue(), getSecondValue(), getThirdValue(), label.copyVector(), getState());
    }

    @Override
    public final IdentifiedGeoPosition copyIdentifiedGeoPosition() {
        return copyLabeledPosition();
    }

    @Override
    public final Event duplicate() {
        return copyLabeledPosition();
    }

    @Override
    public final TripleEvent copyTriple() {
        return copyLabeledPosition();
    }

    @Override
    public final PairEvent copyPair() {
        return copyLabeledPosition();
    }

    @Override
    public final DoubleEvent copy() {
        return copyLabeledPosition();
    }
}
