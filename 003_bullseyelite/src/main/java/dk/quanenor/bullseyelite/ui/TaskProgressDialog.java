package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.Dispatcher;
import dk.quanenor.bullseyelite.domain.Sink;
import dk.quanenor.bullseyelite.domain.Updatable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress of a background task (saving, calibrating). The task reports through the Sink calls
 * from its own thread; the dialog opens with the first value and closes when the task processes
 * its end. Cancel hands the request to the attached Updatable.
 */
public class TaskProgressDialog extends JDialog implements Sink, ViewCallback, Runnable {

	private final JProgressBar progressBar;
	private Updatable updatable;
	private volatile float value;
	private volatile boolean closed;

	public TaskProgressDialog(Component owner) {
		super(owner == null ? null : SwingUtilities.getWindowAncestor(owner), "Please wait...");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		progressBar = new JProgressBar(0, 1000);
		progressBar.setStringPainted(true);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new PanicListener(this));
		getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(progressBar, BorderLayout.CENTER);
		add(cancelButton, BorderLayout.EAST);
		pack();
		setSize(Math.max(getWidth(), 360), getHeight());
		setLocationRelativeTo(owner);
	}

	/**
	 * Progress from 0 to 1; safe to call from any thread.
	 */
	@Override
	public void onValue(float value) {
		this.value = value;
		Dispatcher.dispatch(this);
	}

	/**
	 * Shows the latest value, on the event thread.
	 */
	@Override
	public void run() {
		if (closed)
			return;
		progressBar.setValue(Math.round(Math.max(0f, Math.min(1f, value)) * 1000f));
		if (!isVisible())
			setVisible(true);
	}

	@Override
	public void attach(Updatable updatable) {
		this.updatable = updatable;
	}

	/**
	 * The task has ended: the dialog closes.
	 */
	@Override
	public void process() {
		dispose();
	}

	@Override
	public void dispose() {
		closed = true;
		super.dispose();
	}

	/**
	 * Nothing to start: the dialog opens with the first value.
	 */
	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
		dispose();
	}

	/**
	 * Cancel: the attached task (a grid detection) is asked to stop, and the dialog closes.
	 */
	final void onPanic(ActionEvent evt) {
		if (updatable != null)
			updatable.update();
		dispose();
	}
}
