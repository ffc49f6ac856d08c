/*
 * Runs one click-to-calibrate step for the frame's selected camera. It blocks in waitForClick and
 * calibrates at the clicked point with a progress dialog. When no other camera is running, it
 * stops capture and binds the calibration settings to the view; otherwise it continues capture.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.domain.Camera;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class CaptureTask implements Runnable {
   CaptureTask(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void run() {
      // The button stays disabled for the whole run and is re-enabled after both branches, so it
      // cannot start another capture mid-step.
      owner.captureButton.setEnabled(false);
      owner.cameraView.requestFocusInWindow();
      Point2D point2d = owner.cameraView.waitForClick();
      // A null click point skips calibration, but the stop-or-continue check below still runs.
      if(owner.selectedCamera != null && point2d != null) {
         owner.selectedCamera.calibrateAt(new TaskProgressDialog(owner), point2d);
      }
      // true while no camera other than the current one is still selected
      boolean noOtherSelected = true;
      for(Camera camera : (List<Camera>) TrackingCore.getInstance().getCameras()) {
         if(camera != owner.selectedCamera && camera.getRunning()) {
            noOtherSelected = false;
         }
      }

      if(noOtherSelected) {
         // Called with a null event, so the handler shared with StopButtonRelay has to accept
         // null.
         MainFrame.onStopButton(owner, null);
         try {
            Thread.sleep(0L);
         } catch(InterruptedException exception) {
            Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, exception);
         }
         owner.calibrationHandler.bindSettings(owner.cameraView);
      } else {
         owner.continueCapture();
      }
      owner.captureButton.setEnabled(true);
   }

   private MainFrame owner;
}
