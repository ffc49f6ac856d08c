package dk.quanenor.bullseyelite.ui;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * The tray icon of the main window: "Hide in Tray" hides the window, and the icon (or its "Show"
 * item) brings it back. Where the desktop has no tray, no icon is added.
 */
public final class TrayIconHandler implements ActionListener {

	private final MainUIFrame frame;

	public TrayIconHandler(MainUIFrame frame) {
		this.frame = frame;
		if (!SystemTray.isSupported())
			return;
		try {
			TrayIcon icon = new TrayIcon(ImageIO.read(getClass().getResource("/images/icon.png")), frame.getTitle());
			icon.setImageAutoSize(true);
			icon.addActionListener(this);
			PopupMenu menu = new PopupMenu();
			MenuItem showItem = new MenuItem("Show");
			showItem.addActionListener(this);
			menu.add(showItem);
			icon.setPopupMenu(menu);
			SystemTray.getSystemTray().add(icon);
		} catch (IOException | AWTException | UnsupportedOperationException e) {
			Logger.getLogger(TrayIconHandler.class.getName()).log(Level.WARNING, "No tray icon", e);
		}
	}

	/**
	 * Shows the hidden (or iconified) window again.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		frame.setVisible(true);
		frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
		frame.toFront();
	}
}
