/*
 * Forwards each button action unchanged to TaskProgressDialog.onPanic; the dialog reference is its
 * only state.
 */
package dk.quanenor.bullseyelite.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PanicListener implements ActionListener {
	private TaskProgressDialog owner;

	PanicListener(TaskProgressDialog owner) {
		super();
		this.owner=owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent evt) {
		owner.onPanic(evt);
	}
}
