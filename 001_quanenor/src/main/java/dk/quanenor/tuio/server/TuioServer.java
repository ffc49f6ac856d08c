/*
 * Turns incoming position events into TUIO messages over OSC and sends them as UDP bundles.
 * process, called for each event, scales and clamps the x and y values, then records each object's
 * MotionState by name and marks the name pending, all under the instance lock. A daemon thread
 * started by start runs run, which about every millisecond decides whether to send a bundle of all
 * objects or only the pending ones, and drops objects that have gone quiet. addSetPackets builds
 * each bundle from the shared map and clears the pending marks. configure sets the defaults, and
 * readSettings and writeSettings move the timing, scaling and Euler order settings through XML.
 */
package dk.quanenor.tuio.server;

import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;

import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.event.PairEvent;
import dk.quanenor.filter.event.StateHolder;
import dk.quanenor.filter.event.TripleEvent;
import dk.quanenor.filter.positioning.event.position.IdentifiedGeoPosition;
import dk.quanenor.filter.positioning.event.position.IdentifiedPosition;
import dk.quanenor.filter.positioning.event.position.LabeledPosition;
import dk.quanenor.filter.positioning.event.position.Position2D;
import dk.quanenor.filter.positioning.event.position.Position3D;
import dk.quanenor.kinematics.MotionState;
import dk.quanenor.net.udp.event.UdpEvent;
import dk.quanenor.geometry.EulerAngles;
import dk.quanenor.geometry.EulerOrder;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instance itself is the lock for motionStates, pendingIds and changed. frameSeq is written by
 * start, by reset and by the sender thread.
 */
public final class TuioServer extends AbstractFilter implements Runnable {
    /**
     * Period in milliseconds between passes that drop stale objects; no setter or setting changes
     * it.
     */
    private long cleanupInterval = 1000l;
    /**
     * Milliseconds after the last bundle when all known objects are resent, not only the pending
     * ones; configure sets 1000.
     */
    private long minFrequency;
    /**
     * Milliseconds the sender waits after the last bundle before sending pending changes, unless
     * liveMode is on; configure sets 10.
     */
    private long maxFrequency;
    /**
     * An object whose wall time is older than this many milliseconds is removed on the next
     * cleanup pass.
     */
    private long dropDelay;
    /**
     * Object name mapped to its MotionState; every entry is listed in the alive messages.
     * pendingIds only holds names that are keys here, because every removal drops the name from
     * both, and every addition to pendingIds comes with a put or after a containsKey check.
     */
    private transient Map motionStates;
    private transient Set pendingIds;
    private transient int frameSeq;
    /**
     * Set when an object is removed, so a bundle goes out even when no name is pending;
     * addSetPackets clears it.
     */
    private transient boolean changed;
    private Thread thread;
    private boolean inputScaling;
    private double minX, maxX;
    private double minY, maxY;
    private boolean clamping;
    private EulerOrder eulerOrder;
    /**
     * When true, pending changes are sent as soon as they are seen instead of after maxFrequency.
     */
    private boolean liveMode;

    private void process(PairEvent event, FilterSink sink) {         
        if (!isEnabled()) {
            return;
        }
        
        // Maps [minX, maxX] onto [0, 1]: with minX 0 and maxX 640, x 320 becomes 0.5. Values
        // outside the range end up below 0 or above 1. Equal bounds divide by zero, which gives
        // infinity, or NaN when the value equals the bound.
        if (inputScaling) {
            event.setValue((event.getValue() - minX) / (maxX - minX));
            event.setSecondValue((event.getSecondValue() - minY) / (maxY - minY));
        }
        
        // Clamps each coordinate to [0, 1], so 1.2 becomes 1 and -0.1 becomes 0. A NaN fails both
        // comparisons and stays NaN.
        if (clamping) {
            double x = event.getValue();
            double y = event.getSecondValue();

            if (x > 1) {
                event.setValue(1);
            } else if (x < 0) {
                event.setValue(0);
            }
            if (y > 1) {
                event.setSecondValue(1);
            } else if (y < 0) {
                event.setSecondValue(0);
            }
        }
        
        // The map and the pending set are shared with the sender thread, which reads them under
        // the same lock.
        synchronized (this) {
            // check state
            if (((StateHolder) event).getState() == ChangeType.DISAPPEARED) { 
                // Removing the name from both collections keeps every pending name a key of the
                // map. changed makes the next bundle carry alive lists without this object.
                motionStates.remove(event.getName());
                pendingIds.remove(event.getName());
                changed = true;
            } else if (((StateHolder) event).getState() == ChangeType.APPEARED) { 
                // An APPEARED event for a name already known replaces its MotionState with a fresh
                // one rather than updating it.
                motionStates.put(event.getName(), new MotionState(event));
                pendingIds.add(event.getName());
            } else {
                // A name that is neither pending nor known was never seen, or was dropped earlier,
                // for example by cleanup after dropDelay.
                if (!pendingIds.contains(event.getName())) {
                    if (!motionStates.containsKey(event.getName())) {
                        // Unknown object: treat it as newly appeared and process the modified event.
                        ((StateHolder) event).setState(ChangeType.APPEARED);
                        // The recursive call sees APPEARED and takes the branch above, so it
                        // recurses at most once.
                        process(event, sink);
                        return;
                    }

                    pendingIds.add(event.getName());
                }
                ((MotionState) motionStates.get(event.getName())).update(new MotionState(event));
            }
        }
    }

       
        
    @Override
    public final void run() {
        // Starting at 0 makes the first enabled pass send all objects at once.
        long lastSend = 0;
        long lastGarbageCycle = System.currentTimeMillis();

        try {
            while (true) {
                if (isEnabled()) {
                    // Periodically send all objects
                    if (System.currentTimeMillis() > lastSend + minFrequency) {
                        // A full send covers every known object, including ones with no new data.
                        // With minFrequency at 1000, each object goes out about once a second
                        // while enabled.
                        addSetPackets(motionStates.keySet());
                        lastSend = System.currentTimeMillis();
                    } else if (liveMode || (System.currentTimeMillis() > lastSend + maxFrequency)) {
                        if (changed || pendingIds.size() > 0) {
                            try {
                                addSetPackets(pendingIds);
                            } catch (NullPointerException ex) {
                                System.out.println("NEJ!");
                            }
                            lastSend = System.currentTimeMillis();
                            // In liveMode a pass that sent ends with a yield instead of the 1 ms
                            // sleep, and it skips the cleanup check.
                            if (liveMode) {
                                Thread.yield(); 
                                continue;
                            }
                        }
                    }

                    // Drop objects not updated within the drop delay
                    if (System.currentTimeMillis() > lastGarbageCycle + cleanupInterval) {
                        // Stale names are collected first and removed afterwards, because removing
                        // from a HashMap while its entry iterator is open makes the next call to
                        // next throw ConcurrentModificationException.
                        Collection oldObjects = new ArrayList();
                        synchronized (this) {
                            for (Iterator i = motionStates.entrySet().iterator(); i.hasNext(); ) {
                                Map.Entry entry = (Map.Entry) i.next();
                                // With dropDelay at 1000, an object whose wall time is 1500 ms old
                                // is dropped, and one that is 900 ms old stays.
                                if ((System.currentTimeMillis() - ((MotionState) entry.getValue()).getWallTime()) > dropDelay) {
                                    oldObjects.add(entry.getKey());
                                }
                            }
                            for (Iterator i = oldObjects.iterator(); i.hasNext(); ) {
                                final String id = (String) i.next();
                                motionStates.remove(id);
                                pendingIds.remove(id);
                                // changed forces the next sender pass to send alive lists that no
                                // longer contain the dropped names.
                                changed = true;
                            }
                        }
                        lastGarbageCycle = System.currentTimeMillis();
                    }
                }
                
                // The 1 ms sleep keeps the loop from spinning. An interrupt during the sleep ends
                // the loop through the catch below.
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            // thread stopped
        }
    }    

    /**
     * Builds one bundle in this order: alive lists, set messages for the given ids, then one fseq
     * per profile. The lock is held while building, so the alive lists, the set messages and the
     * clearing of pendingIds and changed all reflect one state. frameSeq and the UDP send stay
     * outside the lock and are only touched by the sender thread.
     */
    private void addSetPackets(Collection ids) {
        // The bundle's time tag is the wall clock at the start of the build.
        final OSCBundle bundle = new OSCBundle(new Date());
                
        synchronized (this) {     
            // The alive lists come from the whole map, not only from ids, so even a send of
            // pending objects tells receivers every object that still exists.
            addAlivePackets(bundle);
            for (Iterator i = ids.iterator(); i.hasNext(); ) {                    
                final String id = (String) i.next();
                
                try {
                    // ids is either the map's key set or pendingIds, and both hold only keys of
                    // the map, so this lookup finds a state while the lock is held.
                    final MotionState motionState = (MotionState) motionStates.get(id);
                    final OSCMessage message;

                    // The first instanceof test that matches picks the profile. When an event is
                    // an instance of more than one of these types, the order of the tests decides
                    // which message it gets.
                    if (motionState.getEvent() instanceof LabeledPosition) {
                        LabeledPosition o = (LabeledPosition) motionState.getEvent();
                        final EulerAngles angles = o.getLabel().toEulerAngles(eulerOrder);
                        final List message1 = new LinkedList();
                        
                        message1.add("set");
                        // The parsed id fills both id fields of the 3Dobj set message, which TUIO
                        // defines as the session id and the class id.
                        message1.add(new Integer(parseId(motionState.getEvent().getName())));
                        message1.add(new Integer(parseId(motionState.getEvent().getName())));
                        message1.add(new Float(o.getValue()));
                        message1.add(new Float(o.getSecondValue()));
                        message1.add(new Float(o.getThirdValue()));
                        // The angles are converted from degrees to radians, so 90 is sent as
                        // about 1.5708.
                        message1.add(new Float(Math.toRadians(angles.getFirstAngle())));
                        message1.add(new Float(Math.toRadians(angles.getSecondAngle())));
                        message1.add(new Float(Math.toRadians(angles.getThirdAngle())));
                        message1.add(new Float(motionState.getVelocityX()));
                        message1.add(new Float(motionState.getVelocityY()));
                        message1.add(new Float(motionState.getVelocityZ()));
                        message1.add(new Float(0)); // rotational velocity x
                        message1.add(new Float(0)); // rotational velocity y
                        message1.add(new Float(0)); // rotational velocity z
                        message1.add(new Float(motionState.getAcceleration()));
                        message1.add(new Float(motionState.getTurnAcceleration()));
                        message = new OSCMessage("/tuio/3Dobj", message1);
                    } else if (motionState.getEvent() instanceof TripleEvent) {
                        TripleEvent p = (TripleEvent) motionState.getEvent();
                        final List message1 = new LinkedList();

                        message1.add("set");
                        message1.add(new Integer(parseId(p.getName())));
                        message1.add(new Float(p.getValue())); // x
                        message1.add(new Float(p.getSecondValue())); // y
                        message1.add(new Float(p.getThirdValue())); // z
                        message1.add(new Float(motionState.getVelocityX())); // x velocity
                        message1.add(new Float(motionState.getVelocityY())); // y velocity
                        message1.add(new Float(motionState.getVelocityZ())); // z velocity
                        message1.add(new Float(motionState.getAcceleration())); // acceleration
                        message = new OSCMessage("/tuio/3Dcur", message1);
                    } else if (motionState.getEvent() instanceof Position3D) {
                        Position3D p = (Position3D) motionState.getEvent();
                        final List message1 = new LinkedList();

                        message1.add("set");
                        message1.add(new Integer(parseId(motionState.getEvent().getName())));
                        message1.add(new Float(p.getValue()));
                        message1.add(new Float(p.getSecondValue()));
                        message1.add(new Float(Math.toRadians(p.getAltitude()))); // angle
                        message1.add(new Float(p.getSpeed())); //speed
                        message1.add(new Float(p.getHeading())); // heading
                        message1.add(new Float(p.getPitch())); // pitch
                        message1.add(new Float(motionState.getVelocityX())); // x velocity
                        message1.add(new Float(motionState.getVelocityY())); // y velocity
                        message1.add(new Float(motionState.getHeadingRate())); // rotation velocity
                        message1.add(new Float(motionState.getAcceleration())); // acceleration
                        message1.add(new Float(motionState.getTurnAcceleration())); // rotation acc
                        message = new OSCMessage("/tuio/2Dblb", message1);
                    } else if (motionState.getEvent() instanceof Position2D) {
                        Position2D p = (Position2D) motionState.getEvent();
                        final List message1 = new LinkedList();

                        message1.add("set");
                        message1.add(new Integer(parseId(motionState.getEvent().getName())));
                        // As in 3Dobj, the parsed id fills both the session and the class id field
                        // of the 2Dobj message.
                        message1.add(new Integer(parseId(motionState.getEvent().getName())));
                        message1.add(new Float(p.getValue()));
                        message1.add(new Float(p.getSecondValue()));
                        message1.add(new Float(Math.toRadians(p.getAltitude()))); // angle
                        message1.add(new Float(motionState.getVelocityX())); // x velocity
                        message1.add(new Float(motionState.getVelocityY())); // y velocity
                        message1.add(new Float(motionState.getHeadingRate())); // rotation velocity
                    
                        message1.add(new Float(motionState.getAcceleration())); // acceleration
                        message1.add(new Float(motionState.getTurnAcceleration())); // rotation acc
                        message = new OSCMessage("/tuio/2Dobj", message1);
                    } else if (motionState.getEvent() instanceof PairEvent) {
                        PairEvent p = (PairEvent) motionState.getEvent();
                        final List message1 = new LinkedList();

                        message1.add("set");
                        message1.add(new Integer(parseId(p.getName())));
                        message1.add(new Float(p.getValue())); // x
                        message1.add(new Float(p.getSecondValue())); // y
                        message1.add(new Float(motionState.getVelocityX())); // x velocity
                        message1.add(new Float(motionState.getVelocityY())); // y velocity
                        message1.add(new Float(motionState.getAcceleration())); // acceleration
                        message = new OSCMessage("/tuio/2Dcur", message1);
                    } else {
                        // This is caught just below, so an event of another type gets no set
                        // message while the remaining ids are still sent.
                        throw new IllegalArgumentException("Unknown and unhandled subclass of TuioPoint");
                    }

                    bundle.addPacket(message);
                } catch (IllegalArgumentException e) {
                    // The log prints the whole map, the id, the event and its class; the id is
                    // then skipped and the loop goes on.
                    System.out.println("AO: " + motionStates);
                    System.out.println("Id: " + id);
                    System.out.println("O: " + ((MotionState) motionStates.get(id)).getEvent());
                    System.out.println("Unknown subclass of TuioPoint: " + ((MotionState) motionStates.get(id)).getEvent() + " - " + ((MotionState) motionStates.get(id)).getEvent().getClass());
                }
            }                
            
            // Add frame sequence package
            {        
                // One argument list serves all five fseq messages, so every profile carries the
                // same frame number in this bundle.
                final List message1 = new LinkedList();
                message1.add("fseq"); // command
                message1.add(new Integer(frameSeq));
                bundle.addPacket(new OSCMessage("/tuio/2Dcur", message1));
                bundle.addPacket(new OSCMessage("/tuio/2Dobj", message1));
                bundle.addPacket(new OSCMessage("/tuio/2Dblb", message1));
                bundle.addPacket(new OSCMessage("/tuio/3Dcur", message1));
                bundle.addPacket(new OSCMessage("/tuio/3Dobj", message1));
            }
            // Cleared under the same lock as the build, so updates and removals arriving during the
            // build wait and are queued for the next bundle.
            pendingIds.clear();
            changed = false;
        }
        frameSeq++;
        // Wrapping to 0 at Integer.MAX_VALUE keeps the counter from overflowing into negative
        // numbers.
        if (frameSeq == Integer.MAX_VALUE) {
            frameSeq = 0;
        }
        
        // getByteArray encodes the whole bundle, with its alive, set and fseq messages, into one
        // UDP payload.
        sendDefault(new UdpEvent(bundle.getByteArray()));
    }

    /**
     * Called by addSetPackets with the lock held, since it iterates the shared map. Each of the
     * five profiles gets an alive message, even one holding only the word alive, so receivers
     * learn when a profile has no objects left.
     */
    private void addAlivePackets(final OSCBundle bundle) {
        final List alive2DCur = new ArrayList();
        final List alive2DObj = new ArrayList();
        final List alive2DBlb = new ArrayList();
        final List alive3DCur = new ArrayList();
        final List alive3DObj = new ArrayList();

        alive2DCur.add("alive");
        alive2DObj.add("alive");
        alive2DBlb.add("alive");
        alive3DCur.add("alive");
        alive3DObj.add("alive");
        
        // These tests choose 3Dcur and 2Dcur with IdentifiedGeoPosition and IdentifiedPosition,
        // whereas the set messages in addSetPackets test TripleEvent and PairEvent.
        for (Iterator i = motionStates.values().iterator(); i.hasNext(); ) {
            final MotionState status = (MotionState) i.next();
            
            if (status.getEvent() instanceof LabeledPosition) {
                alive3DObj.add(new Integer(parseId(status.getEvent().getName())));
            } else if (status.getEvent() instanceof IdentifiedGeoPosition) {
                alive3DCur.add(new Integer(parseId(status.getEvent().getName())));
            } else if (status.getEvent() instanceof Position3D) {
                alive2DBlb.add(new Integer(parseId(status.getEvent().getName())));
            } else if (status.getEvent() instanceof Position2D) {
                alive2DObj.add(new Integer(parseId(status.getEvent().getName())));
            } else if (status.getEvent() instanceof IdentifiedPosition) {
                alive2DCur.add(new Integer(parseId(status.getEvent().getName())));
            } else {
                // Unlike the set loop, nothing in addSetPackets catches this exception, so it
                // leaves that method and the bundle is not sent.
                throw new IllegalArgumentException("Unknown and unhandled subclass of TUIOPoint");
            }
        }

        bundle.addPacket(new OSCMessage("/tuio/2Dcur", alive2DCur));
        bundle.addPacket(new OSCMessage("/tuio/2Dobj", alive2DObj));
        bundle.addPacket(new OSCMessage("/tuio/2Dblb", alive2DBlb));
        bundle.addPacket(new OSCMessage("/tuio/3Dcur", alive3DCur));
        bundle.addPacket(new OSCMessage("/tuio/3Dobj", alive3DObj));
    }
    
    /**
     * Removes each listed word from the name and reads the rest as a decimal int. Longer words go
     * before the shorter ones they contain: 3dcursor12 becomes 12, whereas removing cursor first
     * would leave 3d12.
     */
    private static int parseId(String id) { 
            // hack to compress name to id.
            id = id.replaceAll("3dcursor", "");
            id = id.replaceAll("3dobject", "");
            id = id.replaceAll("cursor", "");
            id = id.replaceAll("object", "");
            id = id.replaceAll("sensordulradio", "");
            id = id.replaceAll("dulradio", "");
            id = id.replaceAll("finger", "");
            id = id.replaceAll("hand", "");
            id = id.replaceAll("tool", "");
            id = id.replaceAll("blob", "");

            try {
                // A rest that is not a plain int, such as abc or a number beyond the int range,
                // falls back to its String hashCode, which can be negative and can equal another
                // name's id.
                return Integer.parseInt(id);
            } catch (NumberFormatException e) {
                return id.hashCode();
            }
    }

    public final void setMinFrequency(long minFrequency) {
        this.minFrequency = minFrequency;
    }

    public final void setMaxFrequency(long maxFrequency) {
        this.maxFrequency = maxFrequency;
    }

    public final void setDropDelay(long dropDelay) {
        this.dropDelay = dropDelay;
    }
    
    @Override
    public final void setEnabled(boolean enabled) {
        // Only the switch from disabled to enabled clears the objects, so enabling again starts
        // from an empty map instead of resending states recorded before the switch-off.
        if (!isEnabled() && enabled) {
            reset();
        }
        super.setEnabled(enabled);
    }
    
    /**
     * Replaces both collections under the lock and restarts the frame count at 1; changed keeps
     * its value.
     */
    private synchronized void reset() {
        motionStates = new HashMap();
        pendingIds = new HashSet();
        frameSeq = 1;
    }
    
    @Override
    protected final void start() { 
        // The state is set before thread.start, so the sender thread sees the new collections on
        // its first pass. The daemon flag lets the JVM exit while the thread is still running.
        frameSeq = 1;
        changed = false;
        motionStates = new HashMap();
        pendingIds = new HashSet();
        thread = new Thread(this);
        thread.setName("TUIOServerThread");
        thread.setDaemon(true);
        thread.start();
    }
   
    @Override
    protected final void configure() { 
        // These defaults give a full resend every 1000 ms, pending sends at most every 10 ms, a
        // 1000 ms drop delay, no scaling and the unit range on both axes. clamping keeps its field
        // default of false.
        minFrequency = 1000;
        maxFrequency = 10;
        dropDelay = 1000;
        inputScaling = false;
        minX = 0;
        maxX = 1;
        minY = 0;
        maxY = 1;
        liveMode = false;
        eulerOrder = EulerOrder.b;
    }

    @Override
    protected final void writeSettings(final XmlWriter writer) {
        // The element and attribute names written here are the paths that readSettings looks up
        // under times, scaling and space.
        writer.writeLine("<times liveMode=\"" + liveMode + "\" minFrequency=\"" + minFrequency + "\" maxFrequency=\"" + maxFrequency + "\" dropDelay=\"" + dropDelay + "\" />");
        writer.writeLine("<scaling inputScaling=\"" + inputScaling + "\" clamping=\"" + clamping + "\" minX=\"" + minX + "\" minY=\"" + minY + "\" maxX=\"" + maxX + "\" maxY=\"" + maxY + "\" />");
        writer.writeLine("<space eulerOrder=\"" + eulerOrder + "\" />");
    }

    @Override
    protected final void readSettings(final XmlReader settings, final String base) {
        // Each getter receives the current value as its default, so an attribute missing from the
        // XML leaves that setting unchanged.
        minFrequency = settings.getLong(base + "/times/@minFrequency", minFrequency);
        maxFrequency = settings.getLong(base + "/times/@maxFrequency", maxFrequency);
        dropDelay = settings.getLong(base + "/times/@dropDelay", dropDelay);
        inputScaling = settings.getBoolean(base + "/scaling/@inputScaling", inputScaling);
        clamping = settings.getBoolean(base + "/scaling/@clamping", clamping);
        liveMode = settings.getBoolean(base + "/times/@liveMode", liveMode);
        minX = settings.getDouble(base + "/scaling/@minX", minX);
        maxX = settings.getDouble(base + "/scaling/@maxX", maxX);
        minY = settings.getDouble(base + "/scaling/@minY", minY);
        maxY = settings.getDouble(base + "/scaling/@maxY", maxY);
        try {
            // The order is written through its string form and read back through valueOf, with the
            // current order's string as the default.
            eulerOrder = EulerOrder.valueOf(settings.getString(base + "/space/@eulerOrder", eulerOrder.toString()));
        } catch (IllegalArgumentException ex) {
            // unknown order: keep the current one
        }
    } 

    @Override
    public final void process(Event event, FilterSink sink) {
        // Every event is cast to PairEvent here and to StateHolder in the private overload, so any
        // event that is not both throws ClassCastException.
        process((PairEvent) event, sink);
    }
    
}
