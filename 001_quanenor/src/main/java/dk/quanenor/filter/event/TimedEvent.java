/*
 * Pairs an event with the wall-clock and monotonic nanosecond times taken when the wrapper is
 * built; setTimes replaces both together.
 */
package dk.quanenor.filter.event;

public class TimedEvent {
	private long wallTime = System.currentTimeMillis();
	/**
	 * nanoTime values only mean something when subtracted from one another.
	 */
	private long nanoTime = System.nanoTime();
	private Event event;
	
	public TimedEvent(Event event) {
		this.event = event;
	}
	
	public final long getNanoTime() {
		return nanoTime;
	}

	public final Event getEvent() {
		return event;
	}
	
	public final long getWallTime() {
		return wallTime;
	}

	public final void setTimes(long wallTime, long nanoTime)
	{
		this.wallTime = wallTime;
		this.nanoTime = nanoTime;
	}
	
	public final void setEvent(Event event) {
		this.event = event;
	}
}
