package dk.quanenor.filter.event;

/**
 * Lets an event carry a ChangeType that callers read and replace.
 */
public interface StateHolder {
	public ChangeType getState();
	public void setState(ChangeType type);
}
