/*
 * Builds and shows a modal settings dialog from its constructor, then applies what the user chose
 * to the SyncManager singleton. init fills the components from the manager's current state,
 * attaches port validation, lays them out and waits for the dialog to close; only when the apply
 * button closed it are the settings written. Logging, start-at-launch and display behaviour are
 * set at once on the calling thread, while port and running state are changed afterwards on a
 * separate thread. The applyButton, notificationLabel and caller fields are inherited, and
 * putNotification shows messages in that label.
 */
package org.branero.ui.gui.mixer;

import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.LightEmittingDiodeCheckBox;
import org.branero.ui.gui.NotificationDialog;
import org.branero.ui.sync.SyncManager;
import org.branero.ui.sync.SyncManager.SyncProcessDisplayBehaviour;

/**
 * Settings of the synchronization server: port, running state, start at launch, logging and which
 * transfers are displayed. Each SyncManager setter stores sync.properties itself.
 */
public class SynchronizationSettingsDialog extends NotificationDialog {

	private JPanel mainPanel;

	private JLabel serverPortLabel;

	private JTextField serverPortField;

	private JLabel serverEnabledLabel;

	private JCheckBox serverEnabledCheckBox;

	private JLabel serverAtStartupLabel;

	private JCheckBox serverAtStartupCheckBox;

	private JLabel loggingLabel;

	private JCheckBox loggingCheckBox;

	private JLabel displayBehaviourLabel;

	private JComboBox<SyncProcessDisplayBehaviour> displayBehaviourComboBox;

	public SynchronizationSettingsDialog(Object caller) {
		super(caller);

		// Since init waits for the dialog, the constructor returns only after the dialog has
		// closed and any changes have been handed over.
		init();
	}

	protected void init() {

		// initComponents must run first, because the later steps use its fields; listeners are
		// attached after initValues, so setting the initial port text triggers no validation.
		initComponents();
		initValues();
		registerListeners();
		createLayout();

		// Blocks until the dialog is closed.
		if (!Dialog.isButtonPressed(caller, "Remote Synchronization Settings", mainPanel, applyButton)) {
			// Closing or cancelling leaves every setting and the server untouched.
			return;
		}

		final SyncManager syncManager = SyncManager.getInstance();

		// These three are stored before the server thread starts, so they never wait on a server
		// stop or restart.
		syncManager.setLoggingEnabled(loggingCheckBox.isSelected());
		syncManager.setSyncServerAtStartupEnabled(serverAtStartupCheckBox.isSelected());
		syncManager.setSyncProcessDisplayBehaviour((SyncProcessDisplayBehaviour) displayBehaviourComboBox
				.getSelectedItem());

		// Switched on a thread of its own: stopping fires the server's messages on the stopping
		// thread, and they block it with Dialog.asyncMessage, which the event thread must not call.
		final boolean enabled = serverEnabledCheckBox.isSelected();
		// Read here, so the worker thread does not touch Swing components; trimmed like the
		// validation's copy, so both parse the same number.
		final String port = serverPortField.getText().trim();
		new Thread() {
			@Override
			public void run() {
				try {
					// Stopped before the port is set, so a port change does not restart a server
					// that is to be switched off.
					if (!enabled) {
						syncManager.setSyncServerEnabled(false);
					}
					// The setter restarts a running server on the new port.
					syncManager.setServerPort(Integer.parseInt(port));
					if (enabled) {
						syncManager.setSyncServerEnabled(true);
					}
				} catch (RuntimeException ex) {
					Dialog.asyncMessage(caller, "Synchronization Server Error", ex);
				}
			}
		}.start();
	}

	private void initComponents() {

		mainPanel = new JPanel();
		mainPanel.setOpaque(false);

		applyButton = new JButton("Apply Changes");

		serverPortLabel = new JLabel("Synchronization Server Port:");
		// Five columns fit the largest port, 65535.
		serverPortField = new JTextField(5);

		serverEnabledLabel = new JLabel("Synchronization Server Running:");
		serverEnabledCheckBox = new LightEmittingDiodeCheckBox();

		serverAtStartupLabel = new JLabel("Start Server On Startup:");
		serverAtStartupCheckBox = new LightEmittingDiodeCheckBox();

		loggingLabel = new JLabel("Log Synchronization To Console:");
		loggingCheckBox = new LightEmittingDiodeCheckBox();

		displayBehaviourLabel = new JLabel("Display Transfer Progress:");
		// Offers every display behaviour in the enum's declaration order.
		displayBehaviourComboBox = CommonComponentFactory.createComboBox(SyncProcessDisplayBehaviour.values());
	}

	private void initValues() {

		SyncManager syncManager = SyncManager.getInstance();

		serverPortField.setText(String.valueOf(syncManager.getServerPort()));
		// Shows whether the server is running now rather than a stored setting, so unchecking it
		// and applying stops the running server.
		serverEnabledCheckBox.setSelected(syncManager.isSyncServerRunning());
		serverAtStartupCheckBox.setSelected(syncManager.isSyncServerAtStartupEnabled());
		loggingCheckBox.setSelected(syncManager.isLoggingEnabled());
		displayBehaviourComboBox.setSelectedItem(syncManager.getSyncProcessDisplayBehaviour());
	}

	private void registerListeners() {

		serverPortField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				checkServerPortValue();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				checkServerPortValue();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				checkServerPortValue();
			}
		});
	}

	/**
	 * The port must be an integer from 1 to 65535 that can be bound now; the current port passes
	 * even while the own server holds it.
	 */
	private void checkServerPortValue() {

		// Cleared first, so a value that passes every check leaves no old message behind.
		putNotification(serverPortField, null);

		int port;
		try {
			port = Integer.parseInt(serverPortField.getText().trim());
		} catch (NumberFormatException e) {
			putNotification(serverPortField, serverPortLabel.getText() + " must be a numeric (integral) value.");
			return;
		}

		// For example, 0 and 70000 parse but are rejected here before any bind test.
		if (port < 1 || port > 65535) {
			putNotification(serverPortField, serverPortLabel.getText() + " must be between 1 and 65535.");
			return;
		}

		try {
			// A failed bind test only shows a message; Apply is still possible, and the apply
			// thread then reports any error itself.
			SyncManager.getInstance().testServerPort(port);
		} catch (IOException e) {
			putNotification(serverPortField, "Port " + port + " can not be used: " + e.getMessage());
		}
	}

	private void createLayout() {

		GroupLayout layout = new GroupLayout(mainPanel);
		mainPanel.setLayout(layout);

		// Labels form the left column, inputs the right; the notification label spans the top row.
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);

		// The notification label sits in a parallel group beside the two-column sequence, so it
		// spans the full width above the rows.
		layout.setHorizontalGroup(layout.createParallelGroup().addComponent(notificationLabel)
				.addGroup(layout.createSequentialGroup()

						.addGroup(layout.createParallelGroup().addComponent(serverPortLabel)
								.addComponent(serverEnabledLabel).addComponent(serverAtStartupLabel)
								.addComponent(loggingLabel).addComponent(displayBehaviourLabel))

						.addGroup(layout.createParallelGroup().addComponent(serverPortField)
								.addComponent(serverEnabledCheckBox).addComponent(serverAtStartupCheckBox)
								.addComponent(loggingCheckBox).addComponent(displayBehaviourComboBox))));

		// Each row aligns label and input on their text baseline; the final 20-pixel gap leaves
		// space below the last row.
		layout.setVerticalGroup(layout
				.createSequentialGroup()
				.addComponent(notificationLabel)
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(serverPortLabel)
								.addComponent(serverPortField))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(serverEnabledLabel)
								.addComponent(serverEnabledCheckBox))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(serverAtStartupLabel)
								.addComponent(serverAtStartupCheckBox))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(loggingLabel)
								.addComponent(loggingCheckBox))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(displayBehaviourLabel)
								.addComponent(displayBehaviourComboBox)).addGap(20));
	}
}
