package dk.quanenor.filter.event;

/**
 * A named event. Two events of the same class are equal when their names are.
 */
public abstract class BaseEvent implements Event {
	private final String name;

	public BaseEvent(String name) {
		this.name = name;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return name == null ? ((BaseEvent) obj).name == null : name.equals(((BaseEvent) obj).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
