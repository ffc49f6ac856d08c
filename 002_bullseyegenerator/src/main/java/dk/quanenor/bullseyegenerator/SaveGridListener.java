/*
 * Draws black dots on a white image, one per cell of the grid typed into the frame's dot-grid
 * fields, and writes it to the_grid.png in the working directory, replacing the previous file on
 * each click.
 */
package dk.quanenor.bullseyegenerator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

final class SaveGridListener implements ActionListener {
    private BullseyeFrame frame;
    
    SaveGridListener(BullseyeFrame frame) {
        this.frame = frame;
    }
    
    @Override
    public final void actionPerformed(ActionEvent ae) {
        int w, h;
        
        int gridX = Integer.parseInt(frame.dotGridXField.getText());
        int gridY = Integer.parseInt(frame.dotGridYField.getText());

        // compute size of grid in pixels
        w = gridX*40;
        // Each cell is 40 pixels; defaults 10 by 5 give a 400 by 200 image. Both counts must be
        // positive, since BufferedImage rejects a zero or negative size.
        h = gridY*40;
                
        BufferedImage grid = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2d = (Graphics2D) grid.getGraphics();
        
        // background
        g2d.setColor(Color.WHITE); 
        g2d.fillRect(0, 0, grid.getWidth(), grid.getHeight());
        
        // dots
        g2d.setColor(Color.BLACK); 
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        
        
        for (int i=0; i<gridY; i++) {
            for (int j=0; j<gridX; j++) {
                // A 15 pixel dot sits at each cell's top-left corner, leaving a 25 pixel right and
                // bottom margin and none at left and top.
                g2d.draw(new Ellipse2D.Double(j*40, i*40, 15, 15));
                g2d.fill(new Ellipse2D.Double(j*40, i*40, 15, 15));
            }
        }
        
        try {
            ImageIO.write(grid, "PNG", new File("./the_grid.png"));
        } catch (IOException ex) {
            Logger.getLogger(BullseyeFrame.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
    }
}
