/*
 * Attaches a new TaskProgressDialog owned by the frame to whichever camera is selected when run;
 * with none selected, it does nothing.
 */
package dk.quanenor.bullseyelite.ui;

final class ViewRefreshTask implements Runnable {
   ViewRefreshTask(MainFrame mainFrame) {
      owner = mainFrame;
   }

   @Override
   public final void run() {
      if(owner.selectedCamera != null) {
         owner.selectedCamera.attachUi(new TaskProgressDialog(owner));
      }
   }

   private MainFrame owner;
}
