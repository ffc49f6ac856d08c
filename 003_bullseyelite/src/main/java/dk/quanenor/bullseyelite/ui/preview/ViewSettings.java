/*
 * Base panel for preview views, holding a centered label, a fixed preferred size and a static
 * current view. setCurrent deactivates the previous view, then activates the new one and gives it
 * focus. OverlayRenderer sends update calls to whichever view is current.
 */
package dk.quanenor.bullseyelite.ui.preview;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dk.quanenor.bullseyelite.domain.Bundle;

public abstract class ViewSettings extends JPanel {
    protected JLabel label;
    private static ViewSettings current;
    
    protected int width, height;
    
    public ViewSettings(int width, int height) {
        this.width = width;
        this.height = height;
        label = new JLabel("AbstractPreview label");
        setLayout(new GridBagLayout());
        label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        add(label);
        setOpaque(false);
    }
    
    /**
     * Passing null only deactivates the current view; passing the current view again deactivates
     * and then reactivates it.
     */
    public static void setCurrent(ViewSettings view) {
        if (current != null)
            current.deactivate();
        
        current = view;

        if (current != null) {
            current.activate();
            current.requestFocusInWindow();
        }
    }
    
    /**
     * Configures this view for display
     */
    public abstract void activate();
    
    /**
     * Updates view
     * 
     * @param bundle the tracking result to show
     */
    public abstract void update(Bundle bundle);
    
    /**
     * Clean-up if the view have been activated
     */
    public abstract void deactivate();

    public static ViewSettings getCurrent() {
        return current;
    }
    
    @Override
    public Dimension getPreferredSize() {
        // Preferred size is the preview size, so layouts reserve room before any image arrives.
        return new Dimension(width, height);
    }
}
