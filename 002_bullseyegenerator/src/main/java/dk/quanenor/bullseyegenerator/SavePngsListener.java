package dk.quanenor.bullseyegenerator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Writes one PNG per tag of the set, ids 0 to capacity-1, into the working directory, each named
 * by the naming field and replacing any earlier file.
 */
final class SavePngsListener implements ActionListener {
    private BullseyeFrame frame;
    
    SavePngsListener(BullseyeFrame frame) {
        this.frame = frame;
    }
    
    @Override
    public final void actionPerformed(ActionEvent ae) {
        String naming = frame.namingField.getText();
        
        for (int id=0; id<frame.generator.capacity(); id++) {
            save(frame.generator, naming, id);
        }
    }
    
    /**
     * Writes one tag as a PNG named by the naming syntax, replacing any earlier file.
     */
    static void save(BullseyeTag generator, String naming, int id) {
        try {
            ImageIO.write(generator.renderTag(id, 0f), "PNG", new File(fileName(naming, generator, id)));
        } catch (IOException ex) {
            Logger.getLogger(SavePngsListener.class.getName())
                    .log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * %id becomes the tag id. The other %-tokens take the resolution, rings and segment length,
     * in that order, from the tag type's name "BullsEye-radius-rings-segment". With the default
     * naming, 82, 1, 39 and id 42 give "bullseye-82-1-39-42.png".
     */
    static String fileName(String naming, BullseyeTag generator, int id) {
        String[] values = generator.getTagId().split("-");
        int next = 1;
        
        StringBuffer name = new StringBuffer();
        Matcher token = Pattern.compile("%[A-Za-z]+").matcher(naming);
        while (token.find()) {
            String value;
            if (token.group().equals("%id"))
                value = "" + id;
            else if (next < values.length)
                value = values[next++];
            else
                value = token.group();
            token.appendReplacement(name, Matcher.quoteReplacement(value));
        }
        token.appendTail(name);
        
        return name.toString();
    }
}
