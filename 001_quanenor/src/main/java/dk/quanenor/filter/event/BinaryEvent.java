/*
 * Holds a name and its own copy of a byte array. Both copy and duplicate build a new event from
 * that array, so each copy gets separate bytes.
 */
package dk.quanenor.filter.event;

public class BinaryEvent extends BaseEvent {
	protected byte[] bytes;
	
	public BinaryEvent(String name, byte[] bytes) {
		super(name);
		this.bytes = new byte[bytes.length];
		System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
	}

	public BinaryEvent copy() {
		return new BinaryEvent(getName(), bytes);
	}
	
	/**
	 * Returns the held array itself, not a copy.
	 */
	public final byte[] getBytes() {
		return bytes;
	}
	
	@Override
	public Event duplicate() {
		return copy();
	}	
}
