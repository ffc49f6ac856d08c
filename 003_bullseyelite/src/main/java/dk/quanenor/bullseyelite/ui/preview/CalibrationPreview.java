/*
 * Shows a camera's texture-stage frames with the session's calibration grid drawn over them, and
 * lets the user pick and nudge grid points. Each update copies the frame, then draws the grid
 * links and point crosses; while a capture runs it also draws a scrolling prompt. waitForClick
 * blocks its caller until one of three things clears the volatile capturing flag: a click on the
 * label, the Escape key, or deactivate. Outside a capture, a click selects the nearest grid point,
 * which the arrow keys then move.
 */
package dk.quanenor.bullseyelite.ui.preview;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.domain.config.GridPoint;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

public class CalibrationPreview extends SessionPreview implements KeyListener, MouseListener {
    /**
     * Grid point moved by the arrow keys; set by a click outside capture mode, and null until the
     * first such click.
     */
    private GridPoint selected = null;
    /**
     * Written on the event thread and polled by the thread waiting in waitForClick, hence
     * volatile.
     */
    private volatile boolean capturing;
    /**
     * Last click as fractions of the image width and height, or null after Escape or deactivate;
     * waitForClick returns it.
     */
    private Point2D clickPoint;
    private String marquee;
    
    public CalibrationPreview(Camera session) {
        // defaultWidth runs as an argument before the superclass constructor, so the tracking core
        // is fetched before the preview is built.
        this(session, defaultWidth());
    }
    
    private CalibrationPreview(Camera session, int width) {
        super(session, width);
        setFocusable(true);
        // Clicks are taken on the label that holds the image, so their coordinates are relative to
        // the picture; keys go to the panel itself.
        label.addMouseListener(this);
        addKeyListener(this);
        capturing = false;
        clickPoint = null;
        marquee = "-->   -->   -->   -->   -->   -->   ";
    }
    
    /** Default preview width; the tracking core is fetched first. */
    private static int defaultWidth() {
        TrackingCore.getInstance();
        return 512;
    }
    
    @Override
    protected final void captureFrame() {
        super.captureFrame();

        if (image != null) {
            // The frame is copied into a new BGR buffer, and the copy replaces image, so the
            // overlay is drawn on the copy and the image returned by the texture stage is left
            // unchanged.
            BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g2;
            g2 = img.createGraphics();
            g2.drawImage(image, 0, 0, null);
            image = img;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            Collection<GridPoint> pointCol = session.getGrid().getPoints();
            
            if (capturing) {
                // Moves the last character to the front, so the arrows scroll right one position
                // per frame: "-->   " becomes " -->  ".
                marquee = marquee.substring(marquee.length()-1, marquee.length()) + marquee.substring(0, marquee.length()-1);
                // Each line is drawn in red one pixel down and to the right, then in white on top,
                // giving a red shadow behind white text.
                Graphics g = image.getGraphics();
                g.setColor(Color.RED);
                g.drawString("Click the calibration grid", 10+1, 50+1);
                g.drawString(marquee, 10+1, 70+1);
                g.setColor(Color.WHITE);
                g.drawString("Click the calibration grid", 10, 50);
                g.drawString(marquee, 10, 70);
                g.dispose();
            }

            // Locks the same collection that mouseClicked iterates, so the two never walk the
            // points at the same time.
            synchronized(pointCol) {                
                Iterator<GridPoint> it = pointCol.iterator();
   
                while (it.hasNext()) {
                    GridPoint p1 = it.next();
                    
                    Collection<GridPoint> pointList = p1.getNeighbours();

                    for (GridPoint p2 : pointList) {
                        g2.setColor(new Color(0.0f, 1.0f, 0.0f, 0.5f));
                        // Normalized coordinates are scaled by the preview size; a point at (0.5,
                        // 0.25) in a 512x384 preview lands at (256, 96).
                        g2.draw(new Line2D.Double(p1.getNormalizedX()*width, p1.getNormalizedY()*height, p2.getNormalizedX()*width, p2.getNormalizedY()*height));
                    }
                    
                    g2.setColor(new Color(1.0f, 0.0f, 0.0f, 0.5f));
                    
                    // Points with exactly four neighbours get a red cross; any other neighbour
                    // count gets cyan.
                    if (p1.getNeighbours().size() != 4)
                        g2.setColor(new Color(0.0f, 1.0f, 1.0f, 0.5f));
                                        
                    g2.drawLine((int)(p1.getNormalizedX()*width)-2, (int)(p1.getNormalizedY()*height), (int)(p1.getNormalizedX()*width)+2, (int)(p1.getNormalizedY()*height));
                    g2.drawLine((int)(p1.getNormalizedX()*width), (int)(p1.getNormalizedY()*height)-2, (int)(p1.getNormalizedX()*width), (int)(p1.getNormalizedY()*height)+2);
                    
                    if (p1 == selected) {
                        g2.setColor(new Color(1.0f, 1.0f, 1.0f, 0.5f));
                        
                        // A 10x10 white square centered on the point marks the selection.
                        g2.drawRect((int)(p1.getNormalizedX()*width)-5, (int)(p1.getNormalizedY()*height)-5, 10, 10);
                    }
                }
            }
            g2.dispose();
        }
    }
    
    /**
     * Sleeps in 10 ms steps until capturing is cleared, then restores the default cursor and
     * returns the click point, or null if Escape or deactivate ended the wait. The click that ends
     * the wait arrives on the event thread, so calling this from that thread would never return.
     */
    public final synchronized Point2D waitForClick() {
        setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        capturing = true;
        
        while (capturing) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // An interrupt is only logged; the loop keeps waiting.
                Logger.getLogger(CalibrationPreview.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        setCursor(null);  
        return clickPoint;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        // Before the first frame there is no image to click on.
        if (image == null)
            return;

        // Stored as fractions of the image size; a click at (256, 96) on a 512x384 image gives
        // (0.5, 0.25).
        clickPoint = new Point2D.Double((double)evt.getX()/image.getWidth(), (double)evt.getY()/image.getHeight());
        System.out.println(clickPoint + "");
        
        // A click during capture only ends the wait and leaves the selection as it was.
        if (capturing) {
            capturing = false;
            return;
        }
        
        double dist;
        double minDist = Double.MAX_VALUE;
        Collection<GridPoint> points = session.getGrid().getPoints();
        
        synchronized(points) {
            for (GridPoint p : points) {
                // Euclidean distance in preview pixels; the strict less-than keeps the first of
                // equally near points, and an empty grid leaves the selection unchanged.
                dist = Math.sqrt(Math.pow(p.getNormalizedX()*width-evt.getX(), 2.0) + Math.pow(p.getNormalizedY()*height-evt.getY(), 2.0));
                
                if (dist < minDist) {
                    minDist = dist;
                    selected = p;
                }
            }
        }
        
        // Focus moves to the panel so the following arrow keys reach keyReleased.
        requestFocusInWindow();
    }

    @Override
    public void mousePressed(MouseEvent evt) {
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
    }

    @Override
    public void mouseExited(MouseEvent evt) {
    }

    @Override
    public void keyTyped(KeyEvent evt) {
    }

    @Override
    public void keyPressed(KeyEvent evt) {
    }

    @Override
    public void keyReleased(KeyEvent evt) {
        // Escape cancels a capture; clickPoint is cleared before the flag so the waiting thread
        // returns null.
        if (capturing && evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
            clickPoint = null;
            capturing = false;
        }
        
        if (selected == null)
            return;
        
        float step;
        
        // Step size in normalized units: Shift gives 0.05, Ctrl 0.01, otherwise 0.0005, and Shift
        // wins if both are held. In a 512-pixel-wide preview these are about 25.6, 5.1 and 0.26
        // pixels.
        if ((evt.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK)
            step = 0.05f;                       
        else if ((evt.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
            step = 0.01f;
        else
            step = 0.0005f;

                
        // Screen Y grows downward, so Up subtracts the step; each arrow key changes one axis and
        // returns.
        if (evt.getKeyCode() == KeyEvent.VK_UP) {
            selected.setScaledY(selected.getNormalizedY()-step);
            return;
        }
        
        if (evt.getKeyCode() == KeyEvent.VK_DOWN) { 
            selected.setScaledY(selected.getNormalizedY()+step);
            return;
        }         
        
        if (evt.getKeyCode() == KeyEvent.VK_LEFT) {
            selected.setScaledX(selected.getNormalizedX()-step);
            return;
        }
        
        if (evt.getKeyCode() == KeyEvent.VK_RIGHT) {
            selected.setScaledX(selected.getNormalizedX()+step);
        }
    }
    
    @Override
    public final void deactivate() {
        super.deactivate();
        // Clearing the point before the flag makes a pending waitForClick return null when the
        // view is switched away.
        clickPoint = null;
        capturing = false;
    }
}
