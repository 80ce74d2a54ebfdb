/*
 * Asks for a remote host and port, prefilled from the last values SyncManager kept, and opens a
 * synchronization connection to them. The constructor builds the components, fills them, wires the
 * listeners and the layout, then passes the panel to Dialog.isButtonPressed; only on a true result
 * is the connection opened and the host and port saved back to SyncManager. While the form is
 * open, each edit of the port rechecks that it parses as an integer. The test button tries a
 * connection and reports the outcome in the notification area without closing the form.
 */
package org.branero.ui.gui.mixer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;
import org.branero.ui.gui.NotificationDialog;
import org.branero.ui.sync.SyncManager;

/**
 Dialog used to create a new synchronization connection to a remote 
 TCP/IP port.
*/
public class CreateSynchronizationConnectionDialog extends NotificationDialog {

	
	private JPanel mainPanel;
	private JLabel remoteHostLabel;
	private JTextField remoteHostField;
	private JLabel remotePortLabel;
	private JTextField remotePortField;
	private JButton testConnectionButton;

	
	
	public CreateSynchronizationConnectionDialog(Object caller) {
		super(caller);
		init();
	}
	
	
	
	protected void init() {
		initComponents();
		initValues();
		registerListeners();
		createLayout();
		if (Dialog.isButtonPressed(caller, "Open Remote Connection", mainPanel, applyButton)) {
			SyncManager syncManager = SyncManager.getInstance();
			String host = remoteHostField.getText();
			// Trimmed as in checkRemotePortValue, so ' 8080 ' gives 8080.
			int port = Integer.parseInt(remotePortField.getText().trim());
			try {
				syncManager.createRemoteConnection(host, port);
				// Host and port are saved only after the connection opened without an exception,
				// so a failed attempt leaves the previous values for the next dialog.
				syncManager.setLastRemoteHost(host);
				syncManager.setLastRemotePort(port);
			} catch(UnknownHostException e) {
				// The dialog is closed by now, so the error gets a message dialog of its own.
				Dialog.message(caller, "Error while opening remote connection", remoteHostLabel.getText() + " is not known: " + e.getMessage());
			} catch(IOException | IllegalArgumentException e) {
				// IllegalArgumentException: a port outside 0 to 65535.
				Dialog.message(caller, "Error while opening remote connection", "Error while connecting to '" + host + "' at port " + port + ": " + e.getMessage());			
			}
		}
	}


	private void initComponents() {
		mainPanel = new JPanel();
		mainPanel.setOpaque(false);
		applyButton = new JButton("Open Connection");
		testConnectionButton = new JButton("Test Connection");
		remoteHostLabel = new JLabel("Remote Host (Hostname or IP):");
		remoteHostField = new JTextField(25);
		remoteHostField.setName("Remote Host");
		remotePortLabel = new JLabel("Remote Port:");
		remotePortField = new JTextField(5);
		remotePortField.setName("Remote Port");
	}
	
	
	private void initValues() {
		SyncManager syncManager = SyncManager.getInstance();	
		remoteHostField.setText(syncManager.getLastRemoteHost());
		remotePortField.setText(String.valueOf(syncManager.getLastRemotePort()));		
	}


	private void registerListeners() {
		testConnectionButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				// Clears any earlier host message first, so a stale error does not stay beside the
				// host after a later success.
				putNotification(remoteHostField, null);
				String host = remoteHostField.getText();
				// A non-numeric port stops the test here; checkRemotePortValue has already put its
				// message on the port field.
				if (!checkRemotePortValue())
					return;
				int port = Integer.parseInt(remotePortField.getText().trim());
				try {
					SyncManager.testRemoteConnection(host, port);
					// The success text goes straight to the notification label instead of through
					// putNotification, since it belongs to no single field.
					notificationLabel.setText("Connection to '" + host + "' at port " + port + " is successful.");					
				} catch(UnknownHostException e) {
					putNotification(remoteHostField, remoteHostLabel.getText() + " is not known: " + e.getMessage());
				} catch(IOException e) {
					putNotification(remoteHostField, "Error while connecting to '" + host + "' at port " + port + ": " + e.getMessage());			
				} catch(IllegalArgumentException e) {
					putNotification(remoteHostField, remoteHostLabel.getText() + " is invalid. " + e.getMessage());			
				}
			}			
		});
		
		remotePortField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				checkRemotePortValue();		
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				checkRemotePortValue();		
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				checkRemotePortValue();		
			}
			
		});
	}
	
	
	private boolean checkRemotePortValue() {
		// Clears the port message, then parses the trimmed text: '8080 ' passes and returns true,
		// while '80a' or an empty field sets the numeric-value message and returns false. The
		// range is not checked, so '-1' or '70000' pass.
		putNotification(remotePortField, null);
		try {
			String text = remotePortField.getText();
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException e) {
			putNotification(remotePortField, remotePortLabel.getText() + " must be a numeric (integral) value.");
			return false;
		}
	}
	
	/**
	 * Both fields and the test button share one column to the right of the labels; the button sits
	 * alone on its own row below the port.
	 */
	private void createLayout() {
		GroupLayout layout = new GroupLayout(mainPanel);
		mainPanel.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		
		layout.setHorizontalGroup(
			layout.createParallelGroup()				
				.addComponent(notificationLabel)
				.addGroup(layout.createSequentialGroup()					
					.addGroup(layout.createParallelGroup()
						.addComponent(remoteHostLabel)
						.addComponent(remotePortLabel)
					)					
					.addGroup(layout.createParallelGroup()
						.addComponent(remoteHostField)									
						.addComponent(remotePortField)									
						.addComponent(testConnectionButton)									
					)					
				)
		);
		layout.setVerticalGroup(
			layout.createSequentialGroup()			
				.addComponent(notificationLabel)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(remoteHostLabel)
					.addComponent(remoteHostField)
				)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(remotePortLabel)
					.addComponent(remotePortField)
				)
				.addComponent(testConnectionButton)
				.addGap(20)
		);
	}
		
	
	
	/**
	 * Runs the dialog standalone with a plain Object as caller; System.exit ends the process once
	 * the constructor, and with it init, has returned.
	 */
	public static void main(String args[]) {
		GuiSettings.getInstance().initializeUIManager();
		new CreateSynchronizationConnectionDialog(new Object());
		System.exit(0);
	}
	

}
