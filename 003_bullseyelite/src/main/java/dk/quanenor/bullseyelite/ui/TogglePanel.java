/*
 * Base panel that can deselect each direct child whose class is exactly JToggleButton; subclasses
 * such as JCheckBox are left untouched.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

public abstract class TogglePanel extends JPanel {
	protected final void deselectToggles() {
		for(Component component : getComponents()) {
			if (component.getClass().equals(JToggleButton.class)) {
				((JToggleButton)component).setSelected(false);
			}
		}
	}
}
