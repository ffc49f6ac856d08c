/*
 * Forwards a position event only when it has moved noticeably since the last event forwarded under
 * the same name. Each forwarded event is stored as a copy in a per-name map that start creates, so
 * start must run before process. An event passes when there is no stored copy, when its state is
 * not CHANGED, when either coordinate differs by more than the position threshold, or, for 2D
 * positions, when the heading differs by more than the rotation threshold after wrapping.
 */
package dk.quanenor.filter.impl.tracking;

import dk.quanenor.filter.positioning.event.position.IdentifiedPosition;
import dk.quanenor.filter.positioning.event.position.Position2D;
import dk.quanenor.filter.AbstractFilter;
import dk.quanenor.filter.FilterSink;
import dk.quanenor.filter.event.ChangeType;
import dk.quanenor.filter.event.Event;
import dk.quanenor.xml.XmlReader;
import dk.quanenor.xml.XmlWriter;

import java.util.HashMap;
import java.util.Map;

public final class HighpassFilter extends AbstractFilter {
    private double position;
    private double rotation;

    /**
     * Last forwarded copy per event name; transient, rebuilt empty by start.
     */
    private transient Map entries;

    @Override
    protected final void configure() {
        position = 0.001;
        rotation = 0.5d;
    }

    @Override
    protected final void start() {
        entries = new HashMap();
    }

    @Override
    protected final void writeSettings(XmlWriter wrt) {
        wrt.write("<settings position=\""+position+"\" rotation=\""+rotation+"\" />");
    }

    @Override
    protected final void readSettings(XmlReader settings, String node) {
        // Missing attributes fall back to the same defaults that configure sets.
        position = settings.getDouble(node+"/settings/@position", 0.001d);
        rotation = settings.getDouble(node+"/settings/@rotation", 0.5d);
    }
    
    /**
     * Strictly greater, so a change exactly equal to the threshold is suppressed.
     */
    private static boolean isDifferent(double a, double b, double max) {
    	return Math.abs(a-b) > max;
    }

    public final double getPosition() {
        return position;
    }

    public final void setPosition(double position) {
        this.position = position;
    }

    public final double getRotation() {
        return rotation;
    }

    public final void setRotation(double rotation) {
        this.rotation = rotation;
    }

    @Override
    public final void process(Event event, FilterSink fs) {
        // Every event reaching this filter must be an IdentifiedPosition, or the cast throws.
        IdentifiedPosition ip = (IdentifiedPosition)event;

        // When disabled, the event is neither stored nor forwarded.
        if (this.isEnabled()) {
            boolean hit;

            final IdentifiedPosition old;
            if ((old = (IdentifiedPosition)entries.get(ip.getName())) != null && ip.getState() == ChangeType.CHANGED) {
                // With the default 0.001, a move from 1.0000 to 1.0005 is not a hit.
                hit = isDifferent(old.getValue(), ip.getValue(), position) || isDifferent(old.getSecondValue(), ip.getSecondValue(), position);

                if (ip instanceof Position2D) {
                    if (!hit) {
                        /*
                         * Differences spanning 0 are wrapped.
                         *
                         * For example, if old is 359 and new is 1, the difference
                         * should be 2 degrees, not 358.
                         */
                        double oldDir = ((Position2D)old).getAltitude();
                        double newDir = ((Position2D)ip).getAltitude();
                        double dir = oldDir - newDir;
                        if (dir < -180d) {
                            dir += 360d;
                        } else if (dir > 180d) {
                            dir -= 360d;
                        }

                        if (Math.abs(dir) > rotation) {
                            hit = true;
                        }
                    }
                }
            } else {
                //No earlier position, or the state is not a plain change.
                hit = true;
            }

            if (hit) {
                // A copy is stored so later changes to the forwarded event do not move the
                // baseline.
                entries.put(ip.getName(), ip.copyIdentifiedPosition());

                this.sendDefault(ip);
            }
        }
    }
}
