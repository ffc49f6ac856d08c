/*
 * Draws the session grid's neighbour links and the target grid's points over the combined-pass
 * image. The keyboard can shift or rotate how the session grid maps onto the target grid. Mouse
 * and key listeners are attached in activate and removed in deactivate, so input is handled only
 * while the view is active. Each key action changes the session grid, then calls refreshGrid on
 * the camera.
 */
package dk.quanenor.bullseyelite.ui.preview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

import dk.quanenor.bullseyelite.domain.Bundle;
import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.domain.config.GridPoint;
import dk.quanenor.bullseyelite.domain.config.TargetGrid;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

public final class EditPreview extends CombinedPreview implements KeyListener, MouseListener {
    private Camera session;

    public EditPreview(Camera session) {
        // Only this constructor makes the panel focusable, which the key listener needs in order
        // to receive events.
        this(session, defaultWidth());
        setFocusable(true);
        setRequestFocusEnabled(true);
    }
    
    public EditPreview(Camera session, int width) {
        // The empty-scene hint of CombinedPreview is turned off for this view.
        super(width, false);
        this.session = session;
    }
    
    /** Default preview width; the tracking core is fetched first. */
    private static int defaultWidth() {
        TrackingCore.getInstance();
        return 512;
    }
    
    @Override
    public final void deactivate() {
        // Listeners are removed here and re-added in activate, keeping one registration per
        // activation.
        super.deactivate();
                
        removeMouseListener(this);
        removeKeyListener(this);
    }
    
    @Override
    public final void activate() {
        super.activate();
    
        addMouseListener(this);
        addKeyListener(this);
    }

    @Override
    protected final void captureImage(Bundle bundle) {
        super.captureImage(bundle);
        
        // The overlay is drawn only when the base fetch succeeded; failures here are printed, and
        // the frame is still shown.
        if (hasImage) {
            try {
                Graphics2D g2 = (Graphics2D)image.getGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                
                List<GridPoint> pointList;                
                TargetGrid grid = TrackingCore.getInstance().getTracker().getTargetGrid();
                // Target grid positions are scaled into preview pixels by width/actualWidth and
                // height/actualHeight; with actualWidth 1024 and width 512, every X is halved.
                int actualWidth = grid.getTargetSpaceWidth();
                int actualHeight = grid.getPixelHeight();
                Point2D.Double p1, p2;
                
                // Locks the session grid's point collection, the same lock CalibrationPreview
                // takes, while iterating it.
                synchronized(pointList = session.getGrid().getPoints()) {
                    for (GridPoint p : session.getGrid().getPoints()) {
                        pointList = p.getNeighbours();
                        
                        for (GridPoint n : pointList) {
                            // Each link is drawn between the target grid positions of the two
                            // points' grid indices, not their measured positions.
                            p1 = grid.pointAt(p.getGridX(), p.getGridY());
                            p2 = grid.pointAt(n.getGridX(), n.getGridY());
                            
                            g2.setColor(new Color(0.5f, 0.5f, 0.0f, 0.5f));
                            g2.draw(new Line2D.Double(p1.getX()*width/actualWidth, p1.getY()*height/actualHeight, p2.getX()*width/actualWidth, p2.getY()*height/actualHeight));
                        }
                    }

                    // A red cross is drawn at every cell of the target matrix, whether or not a
                    // session point maps to it.
                    for (int y = 0; y < grid.getMatrixHeight(); y++) {
                        for (int x = 0; x < grid.getMatrixWidth(); x++) {
                            p1 = grid.pointAt(x, y);

                            g2.setColor(new Color(1.0f, 0.0f, 0.0f, 0.5f));
                            g2.draw(new Line2D.Double(p1.getX()*width/actualWidth-2, p1.getY()*height/actualHeight, p1.getX()*width/actualWidth+2, p1.getY()*height/actualHeight));
                            g2.draw(new Line2D.Double(p1.getX()*width/actualWidth, p1.getY()*height/actualHeight-2, p1.getX()*width/actualWidth, p1.getY()*height/actualHeight+2));
                        }
                    }
                }
                g2.dispose();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    @Override
    public final void keyTyped(KeyEvent keyEvent) {
    }
    
    @Override
    public final void keyPressed(KeyEvent keyEvent) {
    }
    
    @Override
    public final void keyReleased(KeyEvent keyEvent) {
        // Arrow keys shift the grid start by one cell; Page Up and Page Down rotate the grid
        // relations.
        if (keyEvent.getKeyCode() == KeyEvent.VK_UP)
            moveSelection(0, -1);
        else if (keyEvent.getKeyCode() == KeyEvent.VK_DOWN)
            moveSelection(0, 1);
        else if (keyEvent.getKeyCode() == KeyEvent.VK_LEFT)
            moveSelection(-1, 0);
        else if (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT)
            moveSelection(1, 0);
        else if (keyEvent.getKeyCode() == KeyEvent.VK_PAGE_UP)
            stepLayer(1);
        else if (keyEvent.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
            stepLayer(3);
    }

    /**
     * Shifts the session grid's start cell by (x, y), then refreshes the camera's grid.
     */
    private void moveSelection(int x, int y) {
        session.getGrid().shiftStart(x, y);
        session.refreshGrid();
    }

    private void stepLayer(int dir) {
        session.getGrid().rotateRelations(dir);
        session.refreshGrid();
    }

    @Override
    public final void mouseClicked(MouseEvent arg0) {
        // A click only takes focus, so arrow keys reach keyReleased.
        requestFocusInWindow();
    }

    @Override
    public final void mousePressed(MouseEvent arg0) {
    }

    @Override
    public final void mouseReleased(MouseEvent arg0) {
    }

    @Override
    public final void mouseEntered(MouseEvent arg0) {
    }

    @Override
    public final void mouseExited(MouseEvent arg0) {
    }
}
