package dk.quanenor.bullseyelite.ui;

import dk.quanenor.bullseyelite.domain.OutputType;
import dk.quanenor.bullseyelite.domain.PostProcessor;
import dk.quanenor.bullseyelite.tracking.TrackingCore;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * "Configure Network": where the post-processor sends the tracked tags (host and port) and in
 * which form (TUIO, serialized events or websocket JSON).
 */
public class HostConfigPanel extends JPanel implements ActionListener {

	private final PostProcessor postProcessor;

	final JTextField hostField;
	final JTextField portField;
	final JComboBox<OutputType> typeBox;
	final JButton applyButton;

	public HostConfigPanel(SettingsCallback frame) {
		postProcessor = TrackingCore.getInstance().getPostProcessor();
		hostField = new JTextField(postProcessor.getHost(), 14);
		portField = new JTextField(String.valueOf(postProcessor.getPort()), 6);
		typeBox = new JComboBox<OutputType>(OutputType.values());
		typeBox.setSelectedItem(postProcessor.getOutputType());
		applyButton = new JButton("Apply");

		setOpaque(false);
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("Output"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		add(new JLabel("Host"), c);
		add(hostField, c);
		c.gridy = 1;
		add(new JLabel("Port"), c);
		add(portField, c);
		c.gridy = 2;
		add(new JLabel("Output type"), c);
		add(typeBox, c);
		c.gridy = 3;
		c.gridx = 1;
		add(applyButton, c);

		hostField.addActionListener(this);
		portField.addActionListener(this);
		applyButton.addActionListener(this);
		typeBox.addActionListener(this);
	}

	/**
	 * The output type applies when chosen; host and port on Enter or "Apply". The fields then show
	 * what the post-processor took.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == typeBox) {
			postProcessor.setOutputType((OutputType) typeBox.getSelectedItem());
			return;
		}
		postProcessor.setHost(hostField.getText().trim());
		try {
			int port = Integer.parseInt(portField.getText().trim());
			if (port != postProcessor.getPort())
				postProcessor.setPort(port);
		} catch (NumberFormatException ex) {
			// not a port number: the old one stays
		}
		hostField.setText(postProcessor.getHost());
		portField.setText(String.valueOf(postProcessor.getPort()));
	}
}
