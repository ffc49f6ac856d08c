/*
 * Turns a stream of named position events into a lifecycle. A new name is held back until it is
 * seen again within about delayedAppearance ms, and is then forwarded as APPEARED. Every later
 * event for that name is forwarded as CHANGED. A background thread forwards the last event as
 * DISAPPEARED once none has arrived for delayedDisappearance ms. A name that has just disappeared
 * skips the pending step and reappears at once. The process method and the thread share three maps
 * under the instance lock, and start must run before either, because it creates the maps.
 */
package dk.quanenor.filter.positioning.tracker;

import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;
import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.event.StateHolder;
import dk.quanenor.filter.event.TimedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PositionStateTracker extends AbstractFilter implements Runnable {

    /**
     * Age in ms after which run discards a pending event; configure sets it to 50.
     */
    private long delayedAppearance;
    /**
     * Number of stored pending events needed before the next event makes the name appear.
     */
    private int minimalEventCount;
    /**
     * Time in ms without updates after which an active name is reported as disappeared; configure
     * sets it to 100.
     */
    private long delayedDisappearance;
    private long delayedImmediateReappearance;
    /**
     * Sleep in ms between cleanup passes, which bounds how late an expiry is noticed.
     */
    private long updateFrequency = 10L;
    // name -> timed events received before the position is reported as appeared
    private transient Map pending;
    // name -> last timed event of a currently visible position
    private transient Map active;
    // name -> last timed event of a position that recently disappeared
    private transient Map disappeared;

    @Override
    public final void process(Event pEvent, FilterSink pSink) {
        // Events arriving while the filter is disabled are dropped without being forwarded.
        if (!isEnabled()) {
            return;
        }
        synchronized (this) {

            TimedEvent localTimedEvent;

            // Every branch that forwards the event casts it to StateHolder, so the event must
            // implement StateHolder or a ClassCastException is thrown.
            if (active.containsKey(pEvent.getName())) {
                ((StateHolder) pEvent).setState(ChangeType.CHANGED);
                sendDefault(pEvent);

                // Reusing the stored TimedEvent and stamping it with the current time restarts the
                // disappearance countdown.
                localTimedEvent = (TimedEvent) active.get(pEvent.getName());
                localTimedEvent.setEvent(pEvent);
                localTimedEvent.setTimes(System.currentTimeMillis(), System.nanoTime());
            } else if (disappeared.containsKey(pEvent.getName())) {
                ((StateHolder) pEvent).setState(ChangeType.APPEARED);
                sendDefault(pEvent);

                // Moving the entry from disappeared to active skips the pending confirmation.
                localTimedEvent = (TimedEvent) disappeared.remove(pEvent.getName());
                localTimedEvent.setEvent(pEvent);
                localTimedEvent.setTimes(System.currentTimeMillis(), System.nanoTime());

                active.put(pEvent.getName(), localTimedEvent);
            } else if (pending.containsKey(pEvent.getName())) {
                List localList = (List) pending.get(pEvent.getName());
                // With a count of 1, the second event inside the delayedAppearance window makes
                // the position appear.
                if (localList.size() + 1 > minimalEventCount) {
                    ((StateHolder) pEvent).setState(ChangeType.APPEARED);
                    sendDefault(pEvent);

                    // The pending history is discarded once the name appears, and the active entry
                    // wraps the confirming event.
                    pending.remove(pEvent.getName());

                    active.put(pEvent.getName(), new TimedEvent(pEvent));
                } else {
                    localList.add(new TimedEvent(pEvent));
                }
            } else {
                // On a first sighting, a list is created and the event is stored but not
                // forwarded.
                if (!pending.containsKey(pEvent.getName())) {
                    pending.put(pEvent.getName(), new ArrayList());
                }
                ((List) pending.get(pEvent.getName())).add(new TimedEvent(pEvent));
            }
        }
    }

    // Periodically expires pending events and reports positions that stopped updating as disappeared.
    @Override
    public void run() {
        while (true) {
            // While disabled, the thread polls every 10 ms and does no cleanup.
            while (!isEnabled()) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                // An interrupt is logged and the loop carries on.
                Thread.sleep(updateFrequency);
            } catch (InterruptedException ex) {
                Logger.getLogger(PositionStateTracker.class.getName()).log(Level.SEVERE, null, ex);
            }
            // A single timestamp per pass means all three maps are judged against the same
            // instant.
            long now = System.currentTimeMillis();
            synchronized (this) {
                for (Iterator pendingIterator = pending.values().iterator(); pendingIterator.hasNext(); ) {
                    List localList = (List) pendingIterator.next();
                    Iterator eventIterator = localList.iterator();
                    while (eventIterator.hasNext()) {
                        TimedEvent localTimedEvent = (TimedEvent) eventIterator.next();
                        // Example: with now=1000 and delayedAppearance=50, an event at 950 is kept
                        // and one at 949 is removed.
                        if (localTimedEvent.getWallTime() >= now - delayedAppearance) {
                            continue;
                        }
                        eventIterator.remove();
                    }
                    // A name whose pending events all expired is dropped, so unconfirmed names do
                    // not pile up.
                    if (localList.isEmpty()) {
                        pendingIterator.remove();
                    }
                }

                Iterator activeIterator = active.entrySet().iterator();
                while (activeIterator.hasNext()) {
                    Map.Entry localEntry = (Map.Entry) activeIterator.next();
                    // Example: an entry last updated at 1000, with delayedDisappearance 100, stays
                    // active while now is at most 1100 and is reported at the first pass with now
                    // at 1101 or later.
                    if (((TimedEvent) localEntry.getValue()).getWallTime() >= now - delayedDisappearance) {
                        continue;
                    }
                    ((StateHolder) ((TimedEvent) localEntry.getValue()).getEvent()).setState(ChangeType.DISAPPEARED);
                    sendDefault(((TimedEvent) localEntry.getValue()).getEvent());

                    disappeared.put(localEntry.getKey(), localEntry.getValue());
                    activeIterator.remove();
                }

                Iterator disappearedIterator = disappeared.entrySet().iterator();
                while (disappearedIterator.hasNext()) {
                    Map.Entry localEntry = (Map.Entry) disappearedIterator.next();
                    // The timestamp is that of the last update, so with the defaults a name last
                    // updated at 1000 leaves disappeared at the first pass after 1500. Any later
                    // event for that name starts again in pending.
                    if (((TimedEvent) localEntry.getValue()).getWallTime() >= now - delayedImmediateReappearance) {
                        continue;
                    }
                    disappearedIterator.remove();
                }
            }
        }
    }

    public final long getDelayedAppearance() {
        return delayedAppearance;
    }

    public final void setDelayedAppearance(long pDelayedAppearance) {
        if (pDelayedAppearance != delayedAppearance) {
            delayedAppearance = pDelayedAppearance;
        }
    }

    // Ignores the argument and always uses a count of 1.
    public final void setMinimalEventCount(int pMinimalEventCount) {
        if (1 != minimalEventCount) {
            minimalEventCount = 1;
        }
    }

    public final long getDelayedDisappearance() {
        return delayedDisappearance;
    }

    public final void setDelayedDisappearance(long pDelayedDisappearance) {
        if (pDelayedDisappearance != delayedDisappearance) {
            delayedDisappearance = pDelayedDisappearance;
        }
    }

    // Ignores the argument and always uses 500 ms.
    public final void setDelayedImmediateReappearance(long pDelayedImmediateReappearance) {
        if (500L != delayedImmediateReappearance) {
            delayedImmediateReappearance = 500L;
        }
    }

    @Override
    protected final void configure() {
        // These are the defaults; updateFrequency keeps its field value of 10 unless readSettings
        // replaces it.
        delayedAppearance = 50L;
        minimalEventCount = 1;
        delayedDisappearance = 100L;
        delayedImmediateReappearance = 500L;
    }

    @Override
    protected final void start() {
        // The maps are created before the thread starts, so the first cleanup pass never meets a
        // null map.
        pending = new HashMap();
        active = new HashMap();
        disappeared = new HashMap();

        Thread localThread = new Thread(this);
        localThread.setName("PositionStateTrackerMapCleanerThread");
        // As a daemon, the cleaner thread does not keep the JVM alive on its own.
        localThread.setDaemon(true);
        localThread.start();
    }

    @Override
    protected final void writeSettings(XmlWriter pWriter) {
        // Writes one settings element whose five attributes are the ones readSettings looks up
        // under its prefix.
        pWriter.write("<settings delayedAppearance=\"" + delayedAppearance + "\" minimalEventCount=\"" + minimalEventCount + "\" delayedDisappearance=\"" + delayedDisappearance + "\" delayedImmediateReappearance=\"" + delayedImmediateReappearance + "\" updateFrequency=\"" + updateFrequency + "\" />");
    }

    @Override
    protected final void readSettings(XmlReader pSettings, String pPrefix) {
        // Each value is assigned straight to its field rather than through a setter.
        updateFrequency = pSettings.getLong(pPrefix + "/settings/@updateFrequency");
        delayedImmediateReappearance = pSettings.getLong(pPrefix + "/settings/@delayedImmediateReappearance");
        delayedDisappearance = pSettings.getLong(pPrefix + "/settings/@delayedDisappearance");
        delayedAppearance = pSettings.getLong(pPrefix + "/settings/@delayedAppearance");
        minimalEventCount = pSettings.getInt(pPrefix + "/settings/@minimalEventCount");
    }

    @Override
    public final void setEnabled(boolean pEnabled) {
        super.setEnabled(pEnabled);
        // Disabling clears all three maps under the instance lock without forwarding DISAPPEARED,
        // so after re-enabling every name starts over in pending.
        if (!pEnabled) {
            synchronized (this) {
                pending.clear();
                active.clear();
                disappeared.clear();
            }
        }
    }
}
