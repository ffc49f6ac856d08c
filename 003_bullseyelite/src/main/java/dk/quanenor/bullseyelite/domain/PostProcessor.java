/*
 * Turns raw tracking frames into tag and cursor events and sends them to the output chosen by
 * outputType. submitFrame hands over one buffer at a time, and the daemon thread in run decodes it
 * and drops near-duplicates with removeDuplicates. run then compares the frame with the previous
 * one and emits APPEARED, CHANGED and DISAPPEARED events through sendDefault. Those events pass
 * through the stabilization, what-happened and highpass stages, or their pass-through twins, and
 * reach EventForwarder. Cursor ids carry over between frames when a cursor and an earlier one are
 * each other's nearest neighbour in KD-trees, and cursors that vanished are kept for a while so
 * they can get their id back.
 */
package dk.quanenor.bullseyelite.domain;

import dk.quanenor.bullseyegenerator.TagMarker;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.Event;
import dk.quanenor.filter.passthrough.PassThroughFilter;
import dk.quanenor.tuio.server.TuioServer;
import dk.quanenor.filter.osc.tojson.OscToJsonFilter;
import dk.quanenor.net.websocket.WebSocketModule;
import dk.quanenor.net.udp.UdpClient;
import dk.quanenor.net.udp.serial.SerializedUdpClient;
import dk.quanenor.filter.osc.decode.OscDecodeFilter;
import dk.quanenor.filter.positioning.tracker.PositionStateTracker;
import dk.quanenor.filter.impl.tracking.HighpassFilter;
import dk.quanenor.filter.impl.tracking.PredictiveTracker;
import dk.quanenor.filter.positioning.event.position.IdentifiedPosition;
import dk.quanenor.filter.positioning.event.position.Position2D;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import edu.wlu.cs.levy.CG.KDTree;
import edu.wlu.cs.levy.CG.KeyDuplicateException;
import edu.wlu.cs.levy.CG.KeyMissingException;
import edu.wlu.cs.levy.CG.KeySizeException;

import java.awt.geom.Point2D;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Postprocessor handles transfers the generated tracking bundles into a usable format which can then be outputted using different output types.
 *
 */
public class PostProcessor extends AbstractFilter implements Runnable {

    /**
     * Frames that needs processing is put into this variable.
     */
    private ByteBuffer pendingFrame;

    /**
     * Base sender used for all tuio output, both udp and eventbus based.
     */
    private final UdpClient sender;

    /**
     * Frame counter used for the lost cursor timeout handling
     */
    private int frameCounter;

    /**
     * Stabilizes the tracking data.
     */
    private final PredictiveTracker stabilizationFilter;

    /**
     * Generates locally nice-smoothed tracking data.
     */
    private final HighpassFilter highpassFilter;

    /**
     * Pass-through used instead of the "what happened" filter.
     */
    private final PassThroughFilter whatHappenedOnFilter;

    /**
     * Pass-through used instead of the highpass filter.
     */
    private final PassThroughFilter highpassOnFilter;

    /**
     * Adapter for websocket output
     */
    private final TuioServer webSocketOutput;

    /**
     * Adapter for the UDP Tuio output.
     */

    private final TuioServer tuioOutput;

    /**
     * The filter that handles "what happened"
     */
    private final PositionStateTracker whatHappenedFilter;

    /**
     * previousCursors and previousTree describe the last frame's cursors, and the tree is keyed by
     * (x, y). lostTree holds cursors that disappeared, keyed by their last position and stamped
     * with the time they vanished.
     */
    private Collection previousCursors;
    private KDTree previousTree;
    private KDTree lostTree = new KDTree(2);

    private final EventForwarder listener;

    /**
     * The last frame's tag markers, keyed by tag id.
     */
    private Map previousObjects;

    /**
     * The next fresh cursor id. It only grows, except during a cleanup pass that finds no cursors
     * anywhere.
     */
    private int nextCursorId;

    private final WebSocketModule eventBusOutput;

    /**
     * Set by the processing thread and shown by submitFrame when a frame has to be dropped.
     */
    private long frameStartTime;
    private long processingTime;


    /**
     * Package-private because EventForwarder reads its label on every event.
     */
    OutputType outputType;

    /**
     * Default constructor of this class
     */
    public PostProcessor() {
        previousTree = new KDTree(2);
        previousCursors = new ArrayList();
        previousObjects = new HashMap();

        nextCursorId = 0;


        listener = new EventForwarder(this);

        whatHappenedOnFilter = new PassThroughFilter();
        // The pair is switched together by setWhatHappenedBypassed, which keeps exactly one of the
        // two enabled.
        whatHappenedOnFilter.setEnabled(false);

        highpassOnFilter = new PassThroughFilter();
        // The highpass filter starts disabled below, so its bypass starts enabled.
        highpassOnFilter.setEnabled(true);

        stabilizationFilter = new PredictiveTracker();
        PredictiveTracker stab = stabilizationFilter;
        // Slider mapping: a distance of 0.02 matches setStabilizationPositionThreshold(20), and an
        // angle of 0.15 matches setStabilizationAngleThreshold(3).
        stab.setMaxAge(1000L);
        stab.setMaxDistance(0.02);
        stab.setMaxAngle(0.15);

        whatHappenedFilter = new PositionStateTracker();
        PositionStateTracker whatHappened = whatHappenedFilter;
        // These are millisecond delays, as setAttack and setDelete show: 150 ms is about 9 frames
        // at 60 fps and 50 ms is 3 frames.
        whatHappened.setDelayedImmediateReappearance(500L);
        whatHappened.setMinimalEventCount(1);
        whatHappened.setDelayedAppearance(150L);
        whatHappened.setDelayedDisappearance(50L);

        // it then ends up in the highpassfilter.
        highpassFilter = new HighpassFilter();
        HighpassFilter hp = highpassFilter;
        // The same defaults as the stabilizer: 0.02 matches setHighpassPositionThreshold(20) and
        // 0.15 matches setHighpassAngleThreshold(3).
        hp.setPosition(0.02);
        hp.setRotation(0.15);
        hp.setEnabled(false);

        // The stabilizer feeds both the what-happened filter and its bypass, so a setting can
        // switch which one is live without rewiring.
        attachDefault(stab);
        stab.attachDefault(whatHappenedOnFilter);
        stab.attachDefault(whatHappenedFilter);

        //  After the what happened filter invent of directly going to the listeners, we pass it through this self built highpass
        whatHappenedFilter.attachDefault(highpassFilter);
        // same for the long term filter
        whatHappenedFilter.attachDefault(highpassOnFilter);

        // The bypass feeds both highpass stages too, so every combination of the two toggles
        // reaches the listener.
        whatHappenedOnFilter.attachDefault(highpassFilter);
        whatHappenedOnFilter.attachDefault(highpassOnFilter);

        // attach listener to the self-driven highpass filter
        highpassFilter.attachDefault(listener);
        highpassOnFilter.attachDefault(listener);


        // Matches the starting state of the two TuioServers, which are both disabled, as
        // setOutputType(EVENTBUS) would leave them.
        outputType = OutputType.EVENTBUS;

        // SENDER
        sender = new UdpClient();
        try {
            // The default target is local port 4260. A failure is only logged, so construction
            // still finishes with an unset target.
            sender.setTarget(4260, "127.0.0.1");

        } catch (UnknownHostException ex) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException e) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, e);

        }

        // TUIO
        addPin(OutputType.TUIO.getLabel());
        // The TUIO pin: a TuioServer writing into the shared UDP sender. It stays disabled until
        // setOutputType selects TUIO.
        tuioOutput = new TuioServer();
        tuioOutput.setDropDelay(60000L);
        tuioOutput.setMaxFrequency(10L);
        tuioOutput.setMinFrequency(1000L);
        tuioOutput.setEnabled(false);
        tuioOutput.attachDefault(sender);

        attachTo(OutputType.TUIO.getLabel(), tuioOutput);

        // WEBSOCKET
        addPin(OutputType.WEBSOCKET.getLabel());
        // The websocket pin chain runs TuioServer, then OSC decode, then JSON conversion, then the
        // WebSocketModule, whose port setPort keeps in step with the sender.
        webSocketOutput = new TuioServer();
        webSocketOutput.setDropDelay(1000L);
        webSocketOutput.setMaxFrequency(33L);
        webSocketOutput.setMinFrequency(2000L);
        webSocketOutput.setEnabled(false);
        OscDecodeFilter ws_producer = new OscDecodeFilter();
        webSocketOutput.attachDefault(ws_producer);
        attachTo(OutputType.WEBSOCKET.getLabel(), webSocketOutput);
        OscToJsonFilter ws_gpb_producer = new OscToJsonFilter() ;
        ws_producer.attachDefault(ws_gpb_producer);

        eventBusOutput = new WebSocketModule();
        ws_gpb_producer.attachDefault(eventBusOutput);

        //Eventbus
        addPin(OutputType.EVENTBUS.getLabel());
        // The event-bus pin serializes events onto the same UDP sender that TUIO uses. It has no
        // enable switch here, so only the pin name selects it.
        SerializedUdpClient eBusProducer = new SerializedUdpClient();

        eBusProducer.attachDefault(sender);
        attachTo(OutputType.EVENTBUS.getLabel(), eBusProducer);

        // Start processing thread
        Thread thread = new Thread(this);
        thread.setName("PostprocessingThread");
        thread.setDaemon(true);
        thread.start();


    }

    /**
     * Writes the layout that load reads back, including the element name "stabalization", which
     * must match the load path. outputType is written as the enum name, for example EVENTBUS.
     */
    public final void save(XmlWriter w) {
        w.write("<post_processor>");
        w.indent();
        w.write("<sender ip=\"" + sender.getHost() + "\" port=\"" + sender.getPort() + "\" />");
        w.write("<output type=\"" + outputType + "\" />");
        w.write("<whathappened>");
        whatHappenedFilter.writeXml(w);
        w.write("</whathappened>");
        w.write("<highpass>");
        highpassFilter.writeXml(w);
        w.write("</highpass>");
        w.write("<stabalization>");
        stabilizationFilter.writeXml(w);
        w.write("</stabalization>");
        w.unindent();
        w.write("</post_processor>");
    }


    /**
     * Each value falls back to a default if reading fails, so a partial file still loads. The
     * filters are configured before the bypass sync that ends the method.
     */
    public final void load(XmlReader r) {

        String host = "127.0.0.1";
        try {
            host = r.getString("/bullseye/post_processor/sender/@ip");
        } catch (Exception e) {
            System.out.println("Unable to load hostname");
        }

        int port = 4260;
        try {
            port = r.getInt("/bullseye/post_processor/sender/@port", 4260);
        } catch (Exception e) {
            System.out.println("Unable to load port");
        }


        OutputType type = OutputType.EVENTBUS;
        try {
            // valueOf expects the enum name, as save writes it. A label such as "eventbus" throws
            // here and leaves EVENTBUS.
            type = OutputType.valueOf(r.getString("/bullseye/post_processor/output/@type"));
        } catch (Exception e) {
            System.out.println("Unable to load OutputType");
        }



        setHost(host);
        setPort(port);
        setOutputType(type);
        whatHappenedFilter.loadConfig(r, "/bullseye/post_processor/whathappened/filter");
        stabilizationFilter.loadConfig(r, "/bullseye/post_processor/stabalization/filter");
        highpassFilter.loadConfig(r, "/bullseye/post_processor/highpass/filter");
        // Each bypass follows its filter as loaded, so exactly one of each pair passes events on.
        setWhatHappenedBypassed(!whatHappenedFilter.isEnabled());
        setHighpassEnabled(highpassFilter.isEnabled());
    }


    public final OutputType getOutputType() {
        return outputType;
    }


    /**
     * EVENTBUS enables neither TuioServer; the forwarder still picks the pin from this field on
     * each event.
     */
    public final void setOutputType(OutputType outputType) {
        this.outputType = outputType;
        tuioOutput.setEnabled(outputType == OutputType.TUIO);
        webSocketOutput.setEnabled(outputType == OutputType.WEBSOCKET);

    }

    /**
     * Sets the attack value for using the long timespan filter.
     *
     * @param value Value in frames
     */
    public final void setAttack(int value) {
        // Frames at 60 fps become milliseconds, truncated: 9 gives 1000 / 60 * 9 = 150, and 1
        // gives 16.
        whatHappenedFilter.setDelayedAppearance((long) (1000d / 60d * value));
    }

    /**
     * Sets the delete value for using the long timespan filter.
     *
     * @param value Value in frames
     */
    public final void setDelete(int value) {
        // The same conversion as setAttack: 3 frames give 50 ms.
        whatHappenedFilter.setDelayedDisappearance((long) (1000d / 60d * value));
    }

    /**
     * Sets the threshold for the position for the highpass filter
     *
     * @param value
     */
    public final void setHighpassPositionThreshold(int value) {
        // The value is a percent of 0.1, so 20 gives 0.02. Integer input limits the steps to
        // 0.001.
        highpassFilter.setPosition(value / 100d * 0.1);
    }

    /**
     * Sets the threshold for the angle for the highpass filter
     *
     * @param value
     */
    public final void setHighpassAngleThreshold(int value) {
        // The value is a percent of 5, so 3 gives 0.15.
        highpassFilter.setRotation(value / 100d * 5);
    }

    /**
     * Sets the threshold for the position for the stabilization filter
     *
     * @param value
     */
    public final void setStabilizationPositionThreshold(int value) {
        stabilizationFilter.setMaxDistance(value / 100d * 0.1);
    }

    /**
     * Sets the threshold for the angle for the stabilization filter
     *
     * @param value
     */
    public final void setStabilizationAngleThreshold(int value) {
        stabilizationFilter.setMaxAngle(value / 100d * 5);
    }

    /**
     * The getters return filter units, not the slider integers the setters take. After
     * setHighpassPositionThreshold(20), this returns 0.02.
     */
    public final double getHighpassPositionThreshold() {
        return highpassFilter.getPosition();
    }

    public final double getHighpassAngleThreshold() {
        return highpassFilter.getRotation();
    }

    /**
     * Returns milliseconds, while setAttack takes frames.
     */
    public final long getAttack() {
        return whatHappenedFilter.getDelayedAppearance();
    }

    public final long getDelete() {
        return whatHappenedFilter.getDelayedDisappearance();
    }

    public final double getStabilizationPositionThreshold() {
        return stabilizationFilter.getMaxDistance();
    }

    public final double getStabilizationAngleThreshold() {
        return stabilizationFilter.getMaxAngle();
    }

    public final boolean isHighpassEnabled() {
        return highpassFilter.isEnabled();
    }

    public final boolean isWhatHappenedEnabled() {
        return whatHappenedFilter.isEnabled();
    }

    /**
     * One pass per loop: take the pending frame if any, decode it, diff objects and cursors, hand
     * a Bundle to the tracker, then clear the slot and wait. The loop never ends; the thread is a
     * daemon.
     */
    @Override
    public void run() {
        while (true) {
            Map currentObjects = null;
            Collection currentCursors = null;


            boolean hasNextFrame;
            synchronized (this) {
                // pendingFrame is read outside the lock below. That holds because submitFrame
                // never replaces a non-null frame, so the buffer stays put until this thread
                // clears it.
                hasNextFrame = pendingFrame != null;
            }

            if (hasNextFrame) {
                frameStartTime = System.currentTimeMillis();
                currentObjects = new HashMap();
                currentCursors = new ArrayList();

                // Each entry is 16 bytes; a trailing part under 16 bytes is ignored.
                while (pendingFrame.remaining() >= 16)     // 4 floats per entry: id, y, x, angle
                {
                    float id = pendingFrame.getFloat();
                    float y = pendingFrame.getFloat();
                    float x = pendingFrame.getFloat();
                    float angle = pendingFrame.getFloat();


                    // An entry whose four values are all zero is skipped.
                    if (x != 0 || y != 0 || id != 0 || angle != 0) {
                        // A non-negative id marks a tag and a negative id marks a cursor, so the
                        // id value also picks the kind.
                        if (id >= 0) {
                            // y is flipped as for cursors. The tag radius is normalized by camera
                            // width: 20 px at width 640 gives 0.03125.
                            TagMarker detectedObject = new TagMarker(new Point2D.Double(x, 1.0 - y), angle, (int) id, TrackingCore.getInstance().getTracker().getTagRadius() / TrackingCore.getInstance().getTracker().getResolution().getWidth(), TrackingCore.getInstance().getTracker().getTagSet());
                            if (!Double.isNaN(detectedObject.getCenter().getX()) && !Double.isNaN(detectedObject.getCenter().getY())) {
                                // Keyed by tag id, so a repeated id in one frame overwrites the
                                // earlier entry.
                                currentObjects.put(detectedObject.getId(), detectedObject);
                            }

                        } else {
                            Cursor c = new Cursor(new Point2D.Double(x, 1.0 - y), angle);

                            if (!Double.isNaN(c.getPosition().getX()) && !Double.isNaN(c.getPosition().getY())) {
                                currentCursors.add(c);
                            }
                        }
                    }
                }
                // The buffer is given back here and must not be touched afterward; the rest works
                // on the decoded collections.
                BufferManager.release(pendingFrame);

                /* Remove duplicates in the current frame - fx in case of "false bundles" */

                removeDuplicates(currentObjects, currentCursors);


                // OBJECTS

                // check if any objects have disappeared, remove them from the lists

                Iterator prevObjectsIterator = previousObjects.entrySet().iterator();
                // Removing the vanished objects first leaves previousObjects holding only ids that
                // are still present, which the CHANGED loop below depends on.
                while (prevObjectsIterator.hasNext()) {
                    Map.Entry me = (Map.Entry) prevObjectsIterator.next();
                    if (!currentObjects.containsKey(me.getKey())) {
                        TagMarker o = (TagMarker) me.getValue();
                        Position2D ev = new Position2D("object" + o.getId(), o.getCenter().x, o.getCenter().y, o.getAngleDegrees(), ChangeType.DISAPPEARED);
                        sendDefault(ev);
                        prevObjectsIterator.remove();
                    }
                }

                // anything in the new set thats not in the old, goes on as new
                for (Object o : currentObjects.entrySet()) {
                    Map.Entry me = (Map.Entry) o;
                    if (!previousObjects.containsKey(me.getKey())) {
                        TagMarker obj = (TagMarker) me.getValue();
                        Position2D ev = new Position2D("object" + obj.getId(), obj.getCenter().x, obj.getCenter().y, obj.getAngleDegrees(), ChangeType.APPEARED);
                        sendDefault(ev);
                    }
                }


                // and for whatever persists, we update
                for (Object key : previousObjects.keySet()) {
                    // Never null: every key left in previousObjects was just checked to be in
                    // currentObjects.
                    TagMarker temp = (TagMarker) currentObjects.get(key);
                    Position2D ev = new Position2D("object" + temp.getId(), temp.getCenter().x, temp.getCenter().y, temp.getAngleDegrees(), ChangeType.CHANGED);
                    sendDefault(ev);
                }

                try {
                    // disappeared cursors are either moving to new, or they disappear

                    Set processed = new HashSet();
                    // Current cursors indexed by position. A cursor at exactly the same point as
                    // another is logged and left out of the tree, though it stays in the list.
                    KDTree tree = new KDTree(2);

                    for (Cursor cursor : (Collection<Cursor>) currentCursors) {
                        try {
                            tree.insert(new double[]{cursor.getPosition().getX(), cursor.getPosition().getY()}, cursor);
                        } catch (KeyDuplicateException ex) {
                            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }


                    // An id carries over only when the two are within the matching threshold and
                    // each is the other's nearest neighbour. Example: previous (0.5, 0.5) and
                    // current (0.55, 0.5) are 0.05 apart, and if no other previous cursor is
                    // closer to (0.55, 0.5), the id is kept and CHANGED is sent.
                    for (Cursor previousCursor : (Collection<Cursor>) previousCursors) {
                        Cursor nearest = findNearest(tree, previousCursor.getPosition());
                        // maximum matching distance in normalized coordinates
                        if (nearest != null && nearest.getPosition().distance(previousCursor.getPosition()) < 0.1428571492433548) {
                            // previousTree was built from previousCursors in the last pass, so
                            // identity comparison finds the same object.
                            Cursor inverseNearest = findNearest(previousTree, nearest.getPosition());
                            if (inverseNearest != null && inverseNearest == previousCursor) {
                                // we got ourselves a matchin' couple
                                nearest.setId(previousCursor.getId());
                                IdentifiedPosition ev = new IdentifiedPosition(("cursor" + nearest.getId()), nearest.getPosition().getX(), nearest.getPosition().getY(), ChangeType.CHANGED);
                                sendDefault(ev);
                                // processed collects ids still alive this frame. The DISAPPEARED
                                // pass below uses it to tell which previous cursors ended.
                                processed.add(nearest.getId());
                            }
                        }
                    }

                    for (Cursor newCursor : (Collection<Cursor>) currentCursors) {
                        // Revival: an unmatched cursor reuses a lost cursor's id if the lost
                        // cursor is within the threshold and this cursor is the current cursor
                        // nearest to it. The lost entry is then removed so its id cannot be given
                        // out twice.
                        if (newCursor.getId() == -1) {
                            Cursor temp = findNearest(lostTree, newCursor.getPosition());
                            if (temp != null) {
                                if (temp.getPosition().distance(newCursor.getPosition()) < 0.1428571492433548) {
                                    Cursor nearest = findNearest(tree, temp.getPosition());
                                    if (nearest != null) {
                                        if (nearest == newCursor) {
                                            newCursor.setId(temp.getId());
                                            IdentifiedPosition ev = new IdentifiedPosition(("cursor" + newCursor.getId()), newCursor.getPosition().getX(), newCursor.getPosition().getY(), ChangeType.APPEARED);
                                            sendDefault(ev);
                                            try {
                                                lostTree.delete(new double[]{temp.getPosition().getX(), temp.getPosition().getY()});
                                            } catch (KeyMissingException ex) {
                                                ex.printStackTrace();
                                            }
                                            processed.add(newCursor.getId());
                                        }
                                    }
                                }
                            }
                        }
                    }


                    // Anything still at -1 was neither matched nor revived, so it gets a fresh id
                    // and APPEARED.
                    for (Cursor cursor : (Collection<Cursor>) currentCursors) {
                        if (cursor.getId() == -1) {

                            cursor.setId(nextCursorId++);
                            IdentifiedPosition ev = new IdentifiedPosition(("cursor" + cursor.getId()), cursor.getPosition().getX(), cursor.getPosition().getY(), ChangeType.APPEARED);
                            sendDefault(ev);
                            processed.add(cursor.getId());
                        }
                    }

                    // At this point: any dead cursors goes into the deadtree for later use.

                    long now = System.currentTimeMillis();

                    // Each previous cursor whose id was not carried over gets DISAPPEARED and is
                    // parked in lostTree with the current time. A cursor already at that exact key
                    // is replaced.
                    for (Cursor cursor : (Collection<Cursor>) previousCursors) {
                        if (!processed.contains(cursor.getId())) {
                            IdentifiedPosition ev = new IdentifiedPosition(("cursor" + cursor.getId()), cursor.getPosition().getX(), cursor.getPosition().getY(), ChangeType.DISAPPEARED);
                            sendDefault(ev);
                            double[] key = {cursor.getPosition().getX(), cursor.getPosition().getY()};

                            cursor.setTimestamp(now);
                            try {
                                lostTree.insert(key, cursor);
                            } catch (KeyDuplicateException ex) {
                                try {
                                    lostTree.delete(key);
                                    lostTree.insert(key, cursor);
                                } catch (KeyMissingException | KeyDuplicateException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }


                    // The lost cursors are pruned once every 201 frames, keeping only those lost
                    // within the last 5000 ms. Asking nearest for size entries lists the whole
                    // tree.
                    frameCounter++;
                    if (frameCounter > 200) {

                        KDTree tempLosTree = new KDTree(2);
                        if (lostTree.size() > 0) {
                            for (Cursor lost : (List<Cursor>) lostTree.nearest(new double[]{0, 0}, lostTree.size())) {
                                if (lost.getTimestamp() > now - 5000) {
                                    try {
                                        tempLosTree.insert(new double[]{lost.getPosition().getX(), lost.getPosition().getY()}, lost);
                                    } catch (KeyDuplicateException ex) {
                                        Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                        }
                        lostTree = tempLosTree;
                        // Ids restart at 0 only when no cursor is current, previous or lost, so a
                        // revived id cannot clash with a fresh one.
                        if (lostTree.size() == 0 && previousCursors.isEmpty() && currentCursors.isEmpty()) {
                            nextCursorId = 0;
                        }

                        frameCounter = 0;

                    }

                    // Current becomes previous only if the cursor pass finished. After a
                    // KeySizeException the old state stays for the next frame.
                    previousTree = tree;
                    previousCursors = currentCursors;
                    previousObjects = currentObjects;
                } catch (KeySizeException ex) {
                    ex.printStackTrace();
                    System.out.println("Programmer stupidity detected");

                }



                // Hand the processed frame over to the tracker.
                TrackingCore.getInstance().getTracker().onTrackingEvent(new Bundle(currentObjects, currentCursors));

                // Measured after the hand-off, so the time includes the tracker's callback.
                processingTime = System.currentTimeMillis() - frameStartTime;
            }


            synchronized (this) {
                // Only a frame this pass took is cleared. One that arrived during a pass with no
                // frame is kept for the next loop.
                if (hasNextFrame) {
                    pendingFrame = null;
                }

                try {
                    // The timeout makes the loop recheck at least once a second, even without
                    // notifyAll. A frame submitted since the check above is taken at once.
                    if (pendingFrame == null) {
                        this.wait(1000);
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }


        }

    }


    /**
     * removes any objects & cursors that are too close to each other. (in case of "false bundles").
     *
     * @param currentObjects
     * @param currentCursors
     */
    private static void removeDuplicates(Map currentObjects, Collection currentCursors) {
        // Each object is compared only with objects later in the walk, because tempObjects loses
        // each one as it is visited. An object closer than two tag radii in camera pixels to a
        // later one is dropped and the later one stays. Example: tag radius 20 and two tags 10 px
        // apart, so the first goes.
        List<TagMarker> tempObjects = new ArrayList();

        tempObjects.addAll(currentObjects.values());
        TagMarker current;
        Iterator<TagMarker> iterator;

        for (iterator = currentObjects.values().iterator(); iterator.hasNext();) {
            current = iterator.next();
            tempObjects.remove(current);

            for (TagMarker otherObject : tempObjects) {
                // Normalized coordinates are scaled by camera width and height so the distance is
                // in the same pixels as the radii.
                double distance = new Point2D.Double(current.getCenter().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), current.getCenter().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight())
                        .distance(new Point2D.Double(otherObject.getCenter().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), otherObject.getCenter().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight()));

                if (distance < (2.0F * TrackingCore.getInstance().getTracker().getTagRadius())) {
                    iterator.remove();
                    break;
                }
            }
        }

        List<Cursor> tempCursors = new ArrayList();

        tempCursors.addAll(currentCursors);
        Cursor currentCursor;

        cursors:
        for (Iterator cIt = currentCursors.iterator(); cIt.hasNext();) {
            currentCursor = (Cursor) cIt.next();
            tempCursors.remove(currentCursor);

            // Cursors follow the same rule with two finger radii: the earlier of a close pair is
            // dropped.
            for (Cursor compare : tempCursors) {
                double distance = new Point2D.Double(currentCursor.getPosition().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), currentCursor.getPosition().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight())
                        .distance(new Point2D.Double(compare.getPosition().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), compare.getPosition().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight()));

                if (distance < (2.0F * TrackingCore.getInstance().getTracker().getFingerRadius())) {
                    cIt.remove();
                    continue cursors;
                }

            }

            // A cursor within tag radius plus finger radius of a surviving tag is dropped, so a
            // finger cannot be reported on top of a tag.
            for (TagMarker objectToCompare : (Collection<TagMarker>) currentObjects.values()) {
                double distance = new Point2D.Double(objectToCompare.getCenter().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), objectToCompare.getCenter().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight())
                        .distance(new Point2D.Double(currentCursor.getPosition().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), currentCursor.getPosition().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight()));

                if (distance < (TrackingCore.getInstance().getTracker().getTagRadius() + TrackingCore.getInstance().getTracker().getFingerRadius())) {
                    cIt.remove();
                    break;
                }
            }

        }



    }

    /**
     * The active member is turned off before the other is turned on, so the two are never enabled
     * together.
     */
    public final void setWhatHappenedBypassed(boolean bypassed) {
        if (bypassed) {
            whatHappenedFilter.setEnabled(false);
            whatHappenedOnFilter.setEnabled(true);
        } else {
            whatHappenedOnFilter.setEnabled(false);
            whatHappenedFilter.setEnabled(true);
        }

    }

    /**
     * Same switching order as the what-happened pair; enabling the highpass filter turns its
     * pass-through off.
     */
    public final void setHighpassEnabled(boolean enabled) {
        if (!enabled) {
            highpassFilter.setEnabled(false);
            highpassOnFilter.setEnabled(true);
        } else {
            highpassOnFilter.setEnabled(false);
            highpassFilter.setEnabled(true);
        }
    }

    /**
     * Only one frame can wait at a time. While one is pending, the new buffer is released and
     * dropped; otherwise this class takes the buffer and wakes the processing thread.
     */
    public final synchronized void submitFrame(ByteBuffer frame) {

        if (pendingFrame != null) {
            System.out.println("Warning: slow postprocessing detected, this should not happen, skipping frame! (last was " + processingTime + "ms, current is still going at " + (System.currentTimeMillis() - frameStartTime) + "ms...)");
            BufferManager.release(frame);
        } else {
            pendingFrame = frame;
            this.notifyAll();
        }

    }

    @Override
    public final void process(Event ev, FilterSink control) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public final String getHost() {
        return sender.getHost();
    }

    public final int getPort() {
        return sender.getPort();
    }

    /**
     * Keeps the current port and changes only the host.
     */
    public final void setHost(String host) {
        try {
            sender.setTarget(sender.getPort(), host);
        } catch (UnknownHostException ex) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException e) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * The port also goes to the websocket module, so both outputs share one port number.
     */
    public final void setPort(int port) {
        try {
            sender.setTarget(port, sender.getHost());
            eventBusOutput.setPort(port);
        } catch (UnknownHostException ex) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException e) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    @Override
    protected final void start() {
    }

    @Override
    protected final void configure() {
    }

    protected final void onStop() {
    }

    @Override
    protected final void writeSettings(XmlWriter w) {
    }

    @Override
    protected final void readSettings(XmlReader r, String path) {
    }

    /**
     * Returns null when the tree is empty or the lookup throws, so callers only need a null check.
     */
    private static Cursor findNearest(KDTree tree, Point2D point) {
        try {
            List result = tree.nearest(new double[]{point.getX(), point.getY()}, 1, null);
            if (result != null) {
                if (result.size() > 0) {
                    return (Cursor) result.get(0);

                } else {
                    return null;
                }

            } else {
                return null;
            }

        } catch (KeySizeException ex) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }

    }
}
