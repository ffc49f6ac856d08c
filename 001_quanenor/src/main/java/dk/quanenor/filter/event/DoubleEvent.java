/*
 * Holds a named double that can be read and changed. Both copy and duplicate build a new
 * DoubleEvent with the same name and value, and toString prints only the value.
 */
package dk.quanenor.filter.event;

public class DoubleEvent extends BaseEvent {

	private double value;
	
	public DoubleEvent(String name, double value) {
		super(name);
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DoubleEvent other = (DoubleEvent) obj;
		// Bit patterns are compared, so NaN equals NaN while 0.0 and -0.0 differ.
		if (Double.doubleToLongBits(this.value) != Double.doubleToLongBits(other.value)) {
			return false;
		}
		return super.equals(obj);
	}
	
	public final double getValue() {
		return value;
	}
	
	public final void setValue(double value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(value);
		
		return builder.toString();
	}
	
	public DoubleEvent copy() {
		return new DoubleEvent(getName(), value);
	}
	
	@Override
	public Event duplicate() {
		return copy();
	}	
}
