/*
 * Renders a sheet of consecutive tags from the frame's shared generator, gridX columns by gridY
 * rows numbered from the typed start id, with cutting lines between cells and a dated caption, and
 * writes it to test.png in the working directory.
 */
package dk.quanenor.bullseyegenerator;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

final class SaveTagSetListener implements ActionListener {
    private BullseyeFrame frame;
    
    SaveTagSetListener(BullseyeFrame frame) {
        this.frame = frame;
    }
    
    @Override
    public final void actionPerformed(ActionEvent ae) {
        int w, h;
        
        // compute size of grid in pixels
        
        int TAG_RADIUS = frame.generator.getRadius();
        float GAP = frame.generator.getRingSpacing();
        int gridX = Integer.parseInt(frame.gridXField.getText());
        int gridY = Integer.parseInt(frame.gridYField.getText());
        int start = Integer.parseInt(frame.startField.getText());
        
        // Each cell is 2R+3·GAP wide plus half a cell gap of margin: with radius 70 and spacing
        // 20, gridX 10 gives 1400 + (int)(10.5·60) = 2030.
        w = gridX * (TAG_RADIUS<<1) + (int) ((gridX+0.5) * GAP * 3);
        h = gridY * (TAG_RADIUS<<1) + (int) ((gridY+0.5) * GAP * 3);
                
        BufferedImage tagSet = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        
        // generate tags and add to grid
        
        for (int i=0; i<gridX; i++) {
            for (int j=0; j<gridY; j++) {
                // Ids run row by row: with the defaults, row 1 column 0 is id 10.
                int id = start + j*gridX+i;
                BufferedImage tag = frame.generator.renderTag(id, 0f);
                // The tag image, 2·(R+ceil(GAP)) wide, starts GAP into its cell while cutting
                // lines sit GAP/2 in, so with spacing 20 lines fall at 10, 210, … and each 180
                // pixel tag covers 20 to 200.
                tagSet.getGraphics().drawImage(tag, (int) (GAP+i*((TAG_RADIUS<<1)+3*GAP)), (int) (GAP+j*((TAG_RADIUS<<1)+3*GAP)), null);
            }
        }
        
        // draw cutting lines
        
        for (int j=0; j<=gridY; j++)
            tagSet.getGraphics().fillRect(0, (int) (GAP*0.5+j*((TAG_RADIUS<<1)+3*GAP)), tagSet.getWidth(), 1);
        
        for (int i=0; i<=gridX; i++)
            tagSet.getGraphics().fillRect((int) (GAP*0.5+i*((TAG_RADIUS<<1)+3*GAP)), 0, 1, tagSet.getHeight());
        
        
        // draw text bar
        
        Graphics g = tagSet.getGraphics();
            
        Font font = new Font("Dialog", Font.PLAIN, (int) (GAP / 2f));
        g.setFont(font);

        g.drawString("Tag set ID: "
                + frame.generator.getTagId()
                + " (" + start + " to " + (start+gridX*gridY-1) + ")"
                + " made "
                + new Date().toString(),
                (int) GAP, tagSet.getHeight()-10);
        
        // A write failure is only logged, and the click ends normally.
        try {
            ImageIO.write(tagSet, "PNG", new File("./test.png"));
        } catch (IOException ex) {
            Logger.getLogger(BullseyeFrame.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
    }
    
}
