/*
 * Extends PairEvent with a third double. equals compares the third value first and then each
 * inherited value, and toString appends it after the pair text.
 */
package dk.quanenor.filter.event;

public class TripleEvent extends PairEvent {
	private double thirdValue;
	
	public TripleEvent(String name, double firstValue, double secondValue, double thirdValue) {
		super(name, firstValue, secondValue);
		this.thirdValue = thirdValue;
	}

	public final double getThirdValue() {
		return thirdValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TripleEvent other = (TripleEvent) obj;
		if (Double.doubleToLongBits(this.thirdValue) != Double.doubleToLongBits(other.thirdValue)) {
			return false;
		}
		return super.equals(obj);
	}

	
	public final void setThirdValue(double value) {
		this.thirdValue = value;
	}
	
	@Override
	public String toString() {
		// For 1.0, 2.0 and 3.0 this yields "1.0, 2.0, 3.0".
		return super.toString() + ", " + thirdValue; 
	}
	
	public TripleEvent copyTriple() {
		return new TripleEvent(getName(), getValue(), getSecondValue(), thirdValue);
	}
	
	/**
	 * copyPair, copy and duplicate all route to copyTriple, so copying through any supertype still
	 * yields a TripleEvent with all three values.
	 */
	@Override
	public PairEvent copyPair() {
		return copyTriple();
	}
	
	@Override
	public DoubleEvent copy() {
		return copyTriple();
	}
	
	@Override
	public Event duplicate() {
		return copyTriple();
	}
}
