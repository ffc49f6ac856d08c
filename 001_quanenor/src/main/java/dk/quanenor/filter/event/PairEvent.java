/*
 * Adds a second double to DoubleEvent. equals checks the second value before deferring to
 * DoubleEvent, and copy and duplicate both go through copyPair, so copies keep both values.
 */
package dk.quanenor.filter.event;

public class PairEvent extends DoubleEvent {
	private double secondValue;

	public PairEvent(String name, double firstValue, double secondValue)
	{
		super(name, firstValue);
		this.secondValue = secondValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PairEvent other = (PairEvent) obj;
		if (Double.doubleToLongBits(this.secondValue) != Double.doubleToLongBits(other.secondValue)) {
			return false;
		}
		return super.equals(obj);
	}
	
	public final double getSecondValue()
	{
		return secondValue;
	}
	
	public final void setSecondValue(double value)
	{
		this.secondValue = value;
	}
	
	@Override
	public String toString()
	{
		// For values 1.0 and 2.0 this yields "1.0, 2.0".
		return super.toString() + ", " + secondValue; 
	}
	
	public PairEvent copyPair()
	{
		return new PairEvent(getName(), getValue(), secondValue);
	}
	
	/**
	 * Returns a PairEvent typed as DoubleEvent, so a caller copying through the supertype keeps
	 * the second value.
	 */
	@Override
	public DoubleEvent copy() {
		return copyPair();
	}
	
	@Override
	public Event duplicate() {
		return copyPair();
	}
}
