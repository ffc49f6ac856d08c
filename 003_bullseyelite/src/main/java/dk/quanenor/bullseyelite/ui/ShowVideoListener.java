package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.tracking.TrackingCore;
import dk.quanenor.bullseyelite.ui.preview.TrackingView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowVideoListener implements ActionListener {

	private ControlPanel panel;
	

	ShowVideoListener(ControlPanel panel) {
		this.panel = panel;
	}


	@Override
	public final void actionPerformed(ActionEvent e) {
		
		// Toggles act as one group: clear all, reselect this one, then clear the other panes
		// before showing the video.
		if (this.panel.showVideoButton.isSelected()){
			panel.deselectToggles();
			panel.showVideoButton.setSelected(true);
			
			panel.frame.reset();
			panel.frame.attachPanel(null);
			
			// show the video feed, at most 512 wide
			// Width capped at 512: a 640-wide camera gives 512, a 320-wide one gives 320.
			int width = Math.min(512, TrackingCore.getInstance().getTracker().getTargetGrid().getTargetSpaceWidth());
			panel.frame.bindSettings(new TrackingView(width));
		} else {
			panel.deselectToggles();
			panel.frame.reset();
		}

	}

}
