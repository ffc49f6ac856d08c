package dk.quanenor.bullseyelite.domain;

import dk.quanenor.bullseyegenerator.DetectedObject;
import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.buffermanager.BufferManager;
import dk.quanenor.pipeline.core.EventControl;
import dk.quanenor.pipeline.core.PipelineNode;
import dk.quanenor.pipeline.core.event.EventState;
import dk.quanenor.pipeline.core.event.PipelineEvent;
import dk.quanenor.pipeline.modules.basic.PassThroughFilter;
import dk.quanenor.pipeline.modules.output.adapter.throttled.OutputAdapter;
import dk.quanenor.pipeline.modules.output.protobuf.producer.ProtobufProducer;
import dk.quanenor.pipeline.modules.output.server.OutputServer;
import dk.quanenor.pipeline.modules.output.udp.UdpSender;
import dk.quanenor.pipeline.modules.output.udp.eventbus.EventBusProducer;
import dk.quanenor.pipeline.modules.output.websocket.producer.WebSocketProducer;
import dk.quanenor.pipeline.modules.timing.WhatHappenedFilter;
import dk.quanenor.pipeline.modules.tracking.HighpassFilter;
import dk.quanenor.pipeline.modules.tracking.StabilizationFilter;
import dk.quanenor.pipeline.modules.tracking.event.CursorEvent;
import dk.quanenor.pipeline.modules.tracking.event.ObjectEvent;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import edu.wlu.cs.levy.CG.KDTree;
import edu.wlu.cs.levy.CG.KeyDuplicateException;
import edu.wlu.cs.levy.CG.KeyMissingException;
import edu.wlu.cs.levy.CG.KeySizeException;

import java.awt.geom.Point2D;
import java.net.UnknownHostException;
import java.nio.Buffer;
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
public class PostProcessor extends PipelineNode implements Runnable {

    /**
     * Frames that needs processing is put into this variable.
     */
    private ByteBuffer pendingFrame;

    /**
     * Base sender used for all tuio output, both udp and eventbus based.
     */
    private final UdpSender sender;

    /**
     * Frame counter used for the lost cursor timeout handling
     */
    private int frameCounter;

    /**
     * Stabilizes the tracking data.
     */
    private final StabilizationFilter stabilizationFilter;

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
    private final OutputAdapter webSocketOutput;

    /**
     * Adapter for the UDP Tuio output.
     */

    private final OutputAdapter tuioOutput;

    /**
     * The filter that handles "what happened"
     */
    private final WhatHappenedFilter whatHappenedFilter;

    /**
     * Cursors and tree from the last frame. previousTree is searched in the reverse direction so
     * that only mutual nearest neighbours count as a match.
     */
    private Collection previousCursors;
    private KDTree previousTree;
    /**
     * Recently removed cursors, keyed by last position, so a cursor that reappears nearby can get
     * its old id back.
     */
    private KDTree lostTree = new KDTree(2);

    private final EventForwarder listener;

    private Map previousObjects;

    /**
     * Next fresh cursor id. It only goes back to 0 when nothing is tracked or lost.
     */
    private int nextCursorId;

    private final OutputServer eventBusOutput;

    private long frameStartTime;
    private long processingTime;


    OutputType outputType;

    /**
     * Default constructor of this class
     */
    public PostProcessor() {
        // The constructor wires the filter graph, the three outputs and the processing thread. The
        // thread starts here, so run may begin before any frame is submitted.
        previousTree = new KDTree(2);
        previousCursors = new ArrayList();
        previousObjects = new HashMap();

        nextCursorId = 0;


        listener = new EventForwarder(this);
        addListener(listener);

        whatHappenedOnFilter = new PassThroughFilter();
        whatHappenedOnFilter.setEnabled(false);

        highpassOnFilter = new PassThroughFilter();
        PassThroughFilter high = highpassOnFilter;
        highpassOnFilter.setEnabled(false);

        stabilizationFilter = new StabilizationFilter();
        StabilizationFilter stab = stabilizationFilter;
        stab.setInterval(1000L);
        stab.setPositionThreshold(0.02);
        stab.setAngleThreshold(0.15);

        whatHappenedFilter = new WhatHappenedFilter();
        WhatHappenedFilter whatHappened = whatHappenedFilter;
        whatHappened.setTimeout(500L);
        whatHappened.setMinimumFrames(1);
        whatHappened.setAttackTime(150L);
        whatHappened.setDeleteTime(50L);

        // it then ends up in the highpassfilter.
        highpassFilter = new HighpassFilter();
        HighpassFilter hp = highpassFilter;
        hp.setPositionThreshold(0.02);
        hp.setAngleThreshold(0.15);
        hp.setEnabled(false);

        // Events go from this node into stabilization, then into the what-happened filter or its
        // bypass, then into the highpass filter or its bypass, and finally to the forwarder. Each
        // toggle enables exactly one of its pair.
        addListener(stab);
        stab.addListener(whatHappenedOnFilter);
        stab.addListener(whatHappenedFilter);

        //  After the what happened filter invent of directly going to the listeners, we pass it through this self built highpass
        whatHappenedFilter.addListener(highpassFilter);
        // same for the long term filter
        whatHappenedFilter.addListener(high);

        whatHappenedOnFilter.addListener(highpassFilter);
        whatHappenedOnFilter.addListener(high);

        // attach listener to the self-driven highpass filter
        highpassFilter.addListener(listener);
        high.addListener(listener);


        // This must match the enabled state of the adapters. tuio and websocket start disabled, in
        // line with EVENTBUS.
        outputType = OutputType.EVENTBUS;

        // SENDER
        sender = new UdpSender();
        try {
            // If this fails, the error is only logged and the sender stays without a valid target.
            sender.setTarget(4260, "127.0.0.1");

        } catch (UnknownHostException ex) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException e) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, e);

        }

        // TUIO
        registerOutput(OutputType.TUIO.getLabel());
        tuioOutput = new OutputAdapter();
        tuioOutput.setTimeout(60000L);
        tuioOutput.setRateLimit(10L);
        tuioOutput.setSlowThreshold(1000L);
        tuioOutput.setEnabled(false);
        tuioOutput.setSink(sender);

        setOutput(OutputType.TUIO.getLabel(), tuioOutput);

        // WEBSOCKET
        registerOutput(OutputType.WEBSOCKET.getLabel());
        webSocketOutput = new OutputAdapter();
        webSocketOutput.setTimeout(1000L);
        webSocketOutput.setRateLimit(33L);
        webSocketOutput.setSlowThreshold(2000L);
        webSocketOutput.setEnabled(false);
        WebSocketProducer ws_producer = new WebSocketProducer();
        webSocketOutput.setSink(ws_producer);
        ProtobufProducer ws_gpb_producer = new ProtobufProducer() ;
        ws_producer.setSink(ws_gpb_producer);

        eventBusOutput = new OutputServer();
        ws_gpb_producer.setSink(eventBusOutput);

        //Eventbus
        registerOutput(OutputType.EVENTBUS.getLabel());
        EventBusProducer eBusProducer = new EventBusProducer();

        eBusProducer.setSink(sender);
        setOutput(OutputType.EVENTBUS.getLabel(), eBusProducer);

        // Start processing thread
        Thread thread = new Thread(this);
        thread.setName("PostprocessingThread");
        thread.setDaemon(true);
        thread.start();


    }

    public final void save(XmlWriter w) {
        w.write("<post_processor>");
        w.indent();
        w.write("<sender ip=\"" + sender.getHost() + "\" port=\"" + sender.getPort() + "\" />");
        // Writes the enum constant name, not the label, because load parses it with valueOf.
        w.write("<output type=\"" + outputType + "\" />");
        w.write("<whathappened>");
        whatHappenedFilter.writeConfig(w);
        w.write("</whathappened>");
        w.write("<highpass>");
        highpassFilter.writeConfig(w);
        w.write("</highpass>");
        w.write("<stabalization>");
        stabilizationFilter.writeConfig(w);
        w.write("</stabalization>");
        w.unindent();
        w.write("</post_processor>");
    }


    /**
     * Each value falls back to its default when it cannot be read. Host is set before port,
     * because setPort reuses the current host.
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
            type = OutputType.valueOf(r.getString("/bullseye/post_processor/output/@type"));
        } catch (Exception e) {
            System.out.println("Unable to load OutputType");
        }



        setHost(host);
        setPort(port);
        setOutputType(type);
        whatHappenedFilter.readConfig(r, "/bullseye/post_processor/whathappened/filter");
        stabilizationFilter.readConfig(r, "/bullseye/post_processor/stabalization/filter");
        highpassFilter.readConfig(r, "/bullseye/post_processor/highpass/filter");
    }


    public final OutputType getOutputType() {
        return outputType;
    }


    /**
     * Only the adapter for the chosen type is enabled. EVENTBUS turns both off.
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
        // Converts frames to milliseconds at 60 per second. For example, 3 frames give 50 ms, and
        // the cast truncates.
        whatHappenedFilter.setAttackTime((long) (1000d / 60d * value));
    }

    /**
     * Sets the delete value for using the long timespan filter.
     *
     * @param value Value in frames
     */
    public final void setDelete(int value) {
        whatHappenedFilter.setDeleteTime((long) (1000d / 60d * value));
    }

    /**
     * Sets the threshold for the position for the highpass filter
     *
     * @param value
     */
    public final void setHighpassPositionThreshold(int value) {
        // A percentage of 0.1 in normalized units. For example, 20 gives 0.02.
        highpassFilter.setPositionThreshold(value / 100d * 0.1);
    }

    /**
     * Sets the threshold for the angle for the highpass filter
     *
     * @param value
     */
    public final void setHighpassAngleThreshold(int value) {
        // A percentage of 5. For example, 3 gives 0.15.
        highpassFilter.setAngleThreshold(value / 100d * 5);
    }

    /**
     * Sets the threshold for the position for the stabilization filter
     *
     * @param value
     */
    public final void setStabilizationPositionThreshold(int value) {
        // Same scale as the highpass position threshold: 100 gives 0.1.
        stabilizationFilter.setPositionThreshold(value / 100d * 0.1);
    }

    /**
     * Sets the threshold for the angle for the stabilization filter
     *
     * @param value
     */
    public final void setStabilizationAngleThreshold(int value) {
        // Same scale as the highpass angle threshold: 100 gives 5.
        stabilizationFilter.setAngleThreshold(value / 100d * 5);
    }

    public final double getHighpassPositionThreshold() {
        return highpassFilter.getPositionThreshold();
    }

    public final double getHighpassAngleThreshold() {
        return highpassFilter.getAngleThreshold();
    }

    public final long getAttack() {
        return whatHappenedFilter.getAttackTime();
    }

    public final long getDelete() {
        return whatHappenedFilter.getDeleteTime();
    }

    public final double getStabilizationPositionThreshold() {
        return stabilizationFilter.getPositionThreshold();
    }

    public final double getStabilizationAngleThreshold() {
        return stabilizationFilter.getAngleThreshold();
    }

    public final boolean isHighpassEnabled() {
        return highpassFilter.isEnabled();
    }

    public final boolean isWhatHappenedEnabled() {
        return whatHappenedFilter.isEnabled();
    }

    /**
     * Processes at most one pending frame per pass. pendingFrame is cleared only after processing
     * finishes, so submitFrame drops frames that arrive in the meantime.
     */
    @Override
    public void run() {
        while (true) {
            Map currentObjects = null;
            Collection currentCursors = null;


            boolean hasNextFrame;
            synchronized (this) {
                hasNextFrame = pendingFrame != null;
            }

            if (hasNextFrame) {
                frameStartTime = System.currentTimeMillis();
                currentObjects = new HashMap();
                currentCursors = new ArrayList();

                // Any tail shorter than 16 bytes is ignored.
                while (pendingFrame.remaining() >= 16)     // 4 floats per entry: id, y, x, angle
                {
                    float id = pendingFrame.getFloat();
                    float y = pendingFrame.getFloat();
                    float x = pendingFrame.getFloat();
                    float angle = pendingFrame.getFloat();


                    // Entries whose four values are all zero are skipped.
                    if (x != 0 || y != 0 || id != 0 || angle != 0) {
                        // A non-negative id marks a fiducial object, and a negative id marks a
                        // cursor. y is flipped to 1 - y in both cases.
                        if (id >= 0) {
                            DetectedObject detectedObject = new DetectedObject(new Point2D.Double(x, 1.0 - y), angle, (int) id, TrackingCore.getInstance().getTracker().getObjectRadius() / TrackingCore.getInstance().getTracker().getResolution().getWidth(), TrackingCore.getInstance().getTracker().getObjectSettings());
                            if (!Double.isNaN(detectedObject.getPosition().getX()) && !Double.isNaN(detectedObject.getPosition().getY())) {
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
                // The buffer is handed back here, so it must not be read after this point.
                BufferManager.release((Buffer) pendingFrame);

                /* Remove duplicates in the current frame - fx in case of "false bundles" */

                removeDuplicates(currentObjects, currentCursors);


                // OBJECTS

                // check if any objects have disappeared, remove them from the lists

                Iterator prevObjectsIterator = previousObjects.entrySet().iterator();
                // Removal runs first. Afterwards previousObjects holds only keys that are also in
                // currentObjects, which the UPDATED loop below relies on.
                while (prevObjectsIterator.hasNext()) {
                    Map.Entry me = (Map.Entry) prevObjectsIterator.next();
                    if (!currentObjects.containsKey(me.getKey())) {
                        DetectedObject o = (DetectedObject) me.getValue();
                        ObjectEvent ev = new ObjectEvent("object" + o.getId(), o.getPosition().x, o.getPosition().y, o.getAngle(), EventState.REMOVED);
                        emit(ev);
                        prevObjectsIterator.remove();
                    }
                }

                // anything in the new set thats not in the old, goes on as new
                for (Object o : currentObjects.entrySet()) {
                    Map.Entry me = (Map.Entry) o;
                    if (!previousObjects.containsKey(me.getKey())) {
                        DetectedObject obj = (DetectedObject) me.getValue();
                        ObjectEvent ev = new ObjectEvent("object" + obj.getId(), obj.getPosition().x, obj.getPosition().y, obj.getAngle(), EventState.ADDED);
                        emit(ev);
                    }
                }


                // and for whatever persists, we update
                for (Object key : previousObjects.keySet()) {
                    // The key is always present in currentObjects after the removal loop above.
                    DetectedObject temp = (DetectedObject) currentObjects.get((Integer) key);
                    ObjectEvent ev = new ObjectEvent("object" + temp.getId(), temp.getPosition().x, temp.getPosition().y, temp.getAngle(), EventState.UPDATED);
                    emit(ev);
                }

                try {
                    // disappeared cursors are either moving to new, or they disappear

                    Set processed = new HashSet();
                    KDTree tree = new KDTree(2);

                    for (Cursor cursor : (Collection<Cursor>) currentCursors) {
                        try {
                            tree.insert(new double[]{cursor.getPosition().getX(), cursor.getPosition().getY()}, cursor);
                        } catch (KeyDuplicateException ex) {
                            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }


                    // A previous cursor keeps its id only if the nearest current cursor is within
                    // the limit and that current cursor's nearest previous cursor is this one. Two
                    // candidates therefore cannot claim the same id.
                    for (Cursor previousCursor : (Collection<Cursor>) previousCursors) {
                        Cursor nearest = findNearest(tree, previousCursor.getPosition());
                        // maximum matching distance in normalized coordinates
                        if (nearest != null && nearest.getPosition().distance(previousCursor.getPosition()) < 0.1428571492433548) {
                            Cursor inverseNearest = findNearest(previousTree, nearest.getPosition());
                            if (inverseNearest != null && inverseNearest == previousCursor) {
                                // we got ourselves a matchin' couple
                                nearest.setId(previousCursor.getId());
                                CursorEvent ev = new CursorEvent(("cursor" + nearest.getId()), nearest.getPosition().getX(), nearest.getPosition().getY(), EventState.UPDATED);
                                emit(ev);
                                processed.add(nearest.getId());
                            }
                        }
                    }

                    // Still-unmatched cursors may revive a lost id. This again requires a mutual
                    // nearest match, this time between the lost tree and the current tree.
                    for (Cursor newCursor : (Collection<Cursor>) currentCursors) {
                        if (newCursor.getId() == -1) {
                            Cursor temp = findNearest(lostTree, newCursor.getPosition());
                            if (temp != null) {
                                if (temp.getPosition().distance(newCursor.getPosition()) < 0.1428571492433548) {
                                    Cursor nearest = findNearest(tree, temp.getPosition());
                                    if (nearest != null) {
                                        if (nearest == newCursor) {
                                            newCursor.setId(temp.getId());
                                            CursorEvent ev = new CursorEvent(("cursor" + newCursor.getId()), newCursor.getPosition().getX(), newCursor.getPosition().getY(), EventState.ADDED);
                                            emit(ev);
                                            try {
                                                // Once revived, the id leaves the lost tree so it
                                                // cannot be handed out twice.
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


                    // Every cursor that is still unmatched gets a fresh id, so after this loop
                    // none is -1.
                    for (Cursor cursor : (Collection<Cursor>) currentCursors) {
                        if (cursor.getId() == -1) {

                            cursor.setId(nextCursorId++);
                            CursorEvent ev = new CursorEvent(("cursor" + cursor.getId()), cursor.getPosition().getX(), cursor.getPosition().getY(), EventState.ADDED);
                            emit(ev);
                            processed.add(cursor.getId());
                        }
                    }

                    // At this point: any dead cursors goes into the deadtree for later use.

                    long now = System.currentTimeMillis();

                    // Previous cursors whose id was not reused are reported as removed and kept as
                    // lost, stamped with the current time.
                    for (Cursor cursor : (Collection<Cursor>) previousCursors) {
                        if (!processed.contains(cursor.getId())) {
                            CursorEvent ev = new CursorEvent(("cursor" + cursor.getId()), cursor.getPosition().getX(), cursor.getPosition().getY(), EventState.REMOVED);
                            emit(ev);
                            double[] key = {cursor.getPosition().getX(), cursor.getPosition().getY()};

                            cursor.setTimestamp(now);
                            try {
                                lostTree.insert(key, cursor);
                            } catch (KeyDuplicateException ex) {
                                // The lost tree allows one cursor per position, so a newer loss at
                                // the same key replaces the older one.
                                try {
                                    lostTree.delete(key);
                                    lostTree.insert(key, cursor);
                                } catch (KeyMissingException | KeyDuplicateException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }


                    frameCounter++;
                    // Every 201 frames the lost tree is rebuilt, keeping only cursors lost within
                    // the last 5000 ms.
                    if (frameCounter > 200) {

                        KDTree tempLosTree = new KDTree(2);
                        if (lostTree.size() > 0) {
                            // A nearest search for as many entries as the tree holds returns every
                            // entry. The origin is just an arbitrary query point.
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
                        // Ids restart at 0 only when nothing is current, previous or lost, so no
                        // live or revivable id can collide.
                        if (lostTree.size() == 0 && previousCursors.isEmpty() && currentCursors.isEmpty()) {
                            nextCursorId = 0;
                        }

                        frameCounter = 0;

                    }

                    // These become the reference for the next frame. This is skipped if a
                    // KeySizeException interrupts matching.
                    previousTree = tree;
                    previousCursors = currentCursors;
                    previousObjects = currentObjects;
                } catch (KeySizeException ex) {
                    ex.printStackTrace();
                    System.out.println("Programmer stupidity detected");

                }



                // Hand the processed frame over to the tracker.
                TrackingCore.getInstance().getTracker().onTrackingEvent(new Bundle(currentObjects, currentCursors));

                processingTime = System.currentTimeMillis() - frameStartTime;
            }


            synchronized (this) {
                if (hasNextFrame) {
                    pendingFrame = null;
                }

                try {
                    // The timeout makes the loop recheck at least once a second, even without
                    // notifyAll.
                    this.wait(1000);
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
        List<DetectedObject> tempObjects = new ArrayList();

        tempObjects.addAll(currentObjects.values());
        DetectedObject current;
        Iterator<DetectedObject> iterator;

        for (iterator = currentObjects.values().iterator(); iterator.hasNext();) {
            current = iterator.next();
            // tempObjects ends up holding only objects not yet visited, so each pair is checked
            // once.
            tempObjects.remove(current);

            for (DetectedObject otherObject : tempObjects) {
                double distance = new Point2D.Double(current.getPosition().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), current.getPosition().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight())
                        .distance(new Point2D.Double(otherObject.getPosition().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), otherObject.getPosition().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight()));

                if (distance < (2.0F * TrackingCore.getInstance().getTracker().getObjectRadius())) {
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

            for (Cursor compare : tempCursors) {
                double distance = new Point2D.Double(currentCursor.getPosition().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), currentCursor.getPosition().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight())
                        .distance(new Point2D.Double(compare.getPosition().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), compare.getPosition().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight()));

                // Two cursors count as one when they are closer than two cursor radii.
                if (distance < (2.0F * TrackingCore.getInstance().getTracker().getCursorRadius())) {
                    cIt.remove();
                    continue cursors;
                }

            }

            for (DetectedObject objectToCompare : (Collection<DetectedObject>) currentObjects.values()) {
                double distance = new Point2D.Double(objectToCompare.getPosition().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), objectToCompare.getPosition().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight())
                        .distance(new Point2D.Double(currentCursor.getPosition().getX() * TrackingCore.getInstance().getTracker().getResolution().getWidth(), currentCursor.getPosition().getY() * TrackingCore.getInstance().getTracker().getResolution().getHeight()));

                // A cursor closer to an object than the sum of both radii is dropped.
                if (distance < (TrackingCore.getInstance().getTracker().getObjectRadius() + TrackingCore.getInstance().getTracker().getCursorRadius())) {
                    cIt.remove();
                    break;
                }
            }

        }



    }

    public final void setWhatHappenedBypassed(boolean hasPassed) {
        if (hasPassed) {
            whatHappenedFilter.setEnabled(false);
            whatHappenedOnFilter.setEnabled(true);
        } else {
            whatHappenedOnFilter.setEnabled(false);
            whatHappenedFilter.setEnabled(true);
        }

    }

    /**
     * Each branch disables one filter of the pair before enabling the other.
     */
    public final void setHighpassEnabled(boolean enabled) {
        if (enabled) {
            highpassFilter.setEnabled(false);
            highpassOnFilter.setEnabled(true);
        } else {
            highpassOnFilter.setEnabled(false);
            highpassFilter.setEnabled(true);
        }
    }

    /**
     * Called from the producer thread. If the previous frame is still pending, the new buffer is
     * released at once and dropped.
     */
    public final synchronized void submitFrame(ByteBuffer frame) {

        if (pendingFrame != null) {
            System.out.println("Warning: slow postprocessing detected, this should not happen, skipping frame! (last was " + processingTime + "ms, current is still going at " + (System.currentTimeMillis() - frameStartTime) + "ms...)");
            BufferManager.release((Buffer) frame);
        } else {
            pendingFrame = frame;
            this.notifyAll();
        }

    }

    @Override
    public final void onEvent(PipelineEvent ev, EventControl control) {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public final String getHost() {
        return sender.getHost();
    }

    public final int getPort() {
        return sender.getPort();
    }

    public final void setHost(String host) {
        try {
            sender.setTarget(sender.getPort(), host);
        } catch (UnknownHostException ex) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException e) {
            Logger.getLogger(PostProcessor.class.getName()).log(Level.SEVERE, null, e);
        }
    }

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
    protected final void onStart() {
    }

    @Override
    protected final void onStop() {
    }

    @Override
    protected final void writeSettings(XmlWriter w) {
    }

    @Override
    protected final void readSettings(XmlReader r, String path) {
    }

    /**
     * Returns null for an empty tree, a wrong key size, or an IllegalArgumentException from the
     * search.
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
