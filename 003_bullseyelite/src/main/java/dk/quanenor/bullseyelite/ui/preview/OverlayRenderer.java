/*
 * Tracking listener that forwards each result bundle to whichever preview is current, does nothing
 * when no view is set, and always reports itself active.
 */
package dk.quanenor.bullseyelite.ui.preview;

import dk.quanenor.bullseyelite.TrackerListener;
import dk.quanenor.bullseyelite.domain.Bundle;

public final class OverlayRenderer implements TrackerListener {
    @Override
    public final void onTrackingEvent(Bundle bundle) {
        ViewSettings view;
        
        if ((view = ViewSettings.getCurrent()) != null) {
            view.update(bundle);
        }
    }
    
    @Override
    public final boolean isActive() {
        return true;
    }
}
