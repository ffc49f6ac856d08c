package dk.quanenor.bullseyelite.domain.ueye;

import dk.quanenor.bullseyelite.ui.CameraSettingsDialog;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Has the settings dialog shown on the event thread, from the worker's background thread; origin
 * is not kept.
 */
final class ConfigDialogWorker extends SwingWorker<Object, Object> {

    private CameraSettingsDialog dialog;

    ConfigDialogWorker( UEyeCamera origin, CameraSettingsDialog dialog ) {
        this.dialog = dialog;
    }

    @Override protected Object doInBackground() {
        SwingUtilities.invokeLater( () -> dialog.setVisible( true ));
        return null;
    }
}
