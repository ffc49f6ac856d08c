/*
 * Holds one finger point in normalized coordinates, with y growing upward and an angle where a
 * negative value means none. The post processor sets the id and timestamp when it matches cursors
 * across frames. draw reads the tracker from TrackingCore, so a tracker with a resolution must
 * exist before it is called.
 */
package dk.quanenor.bullseyelite.domain;

import dk.quanenor.bullseyelite.tracking.TrackingCore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class Cursor {


    private final double angle;

    private int id;
    private long timestamp;
    private final Point2D.Double position;

    public Cursor(Point2D.Double position, double angle) {
        this.position = position;
        this.angle = angle;

        // -1 marks a cursor that has not been matched or numbered yet, and PostProcessor tests for
        // exactly this value.
        this.id = -1;
        this.timestamp = 0;
    }

    public final Point2D getPosition() {
        return position;
    }

    public final void draw(Graphics2D g2d, int width, int height) {
        double circleRadius = TrackingCore.getInstance().getTracker().getFingerRadius();
        double mappedX = position.getX() * width;
        // Screen y grows downward, so y is flipped: y 0.25 with height 400 is drawn at 300.
        double mappedY = (1.0 - position.getY()) * height;

        // Converts the radius from camera pixels to drawing pixels: radius 10, camera 640x480 and
        // width 800 give 10 / 480 * 800 ≈ 16.7.
        circleRadius = circleRadius / Math.min(TrackingCore.getInstance().getTracker().getResolution().getHeight(), TrackingCore.getInstance().getTracker().getResolution().getWidth()) * width;


        g2d.setColor(Color.red);
        g2d.draw(new Line2D.Double(mappedX - 1, mappedY - 1, mappedX + 1, mappedY + 1));
        g2d.draw(new Line2D.Double(mappedX + 1, mappedY - 1, mappedX - 1, mappedY + 1));

        g2d.setColor(Color.ORANGE);
        g2d.draw(new Ellipse2D.Double(mappedX - circleRadius, mappedY - circleRadius, 2 * circleRadius, 2 * circleRadius));

        if (angle >= 0) {
            // The angle is negated because screen y points down, and the end marker sits two radii
            // out, beyond the circle.
            Point2D.Double endPoint = new Point2D.Double(mappedX + (circleRadius * 2 * Math.cos(-angle)), mappedY + (circleRadius * 2 * Math.sin(-angle)));
            g2d.draw(new Line2D.Double(endPoint.x - 1, endPoint.y - 1, endPoint.x + 1, endPoint.y + 1));
            g2d.draw(new Line2D.Double(endPoint.x + 1, endPoint.y - 1, endPoint.x - 1, endPoint.y + 1));

            // Starts at the midpoint, which lies on the circle, so the heading line runs from the
            // circle edge to the marker.
            g2d.draw(new Line2D.Double((mappedX + endPoint.x) / 2, (mappedY + endPoint.y) / 2, endPoint.x, endPoint.y));

            g2d.drawString(String.format("%.2f", Math.toDegrees(angle)), (float) endPoint.x + 10, (float) endPoint.y + 10);
        }


    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
