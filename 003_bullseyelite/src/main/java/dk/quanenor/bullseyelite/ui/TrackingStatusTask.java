/*
 * Refreshes the status label from TrackingCore's frame rate and maximum processing time.
 * ControlPanel queues one of these on the event thread every 1.5 seconds.
 */
package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.tracking.TrackingCore;

import java.awt.Color;

final class TrackingStatusTask implements Runnable {
	
	private ControlPanel panel;

	TrackingStatusTask(ControlPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public final void run() {
		float fps = TrackingCore.getInstance().getFps();
		float millis = TrackingCore.getInstance().getMaxProcessMillis();
		// An fps of zero or below counts as not tracking. Values are shown to one decimal: fps
		// 29.97 gives round(299.7) = 300, then 300 / 10.0 = 30.0, and 12.34 ms gives 12.3.
		if (fps > 0) {
			panel.statusLabel.setForeground(Color.BLACK);
			panel.statusLabel.setText("Tracking: " + 
					(Math.round(fps*10.0f)/10.0) + "fps, " +
					(Math.round(millis*10.0f)/10.0) + "ms");
		} else {
			panel.statusLabel.setForeground(Color.RED);
			panel.statusLabel.setText("Not tracking");
		}
	}
}
