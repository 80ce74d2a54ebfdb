/*
 * Collects messages keyed by arbitrary objects and shows them joined in one red HTML label,
 * disabling the apply button while any message remains. Subclasses call putNotification per key,
 * and once every message is cleared the button's state follows mandatoryFieldsValid.
 */
package org.branero.ui.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;

public class NotificationDialog {

	private static String HTML_START = "<html><body style='color:red'>";
	private static String HTML_END = "</body></html>";

	protected final Object caller;
	protected final JLabel notificationLabel;
	protected JButton applyButton;

	/**
	 * Insertion order of keys fixes the order messages appear in the label; putting a new message
	 * under an existing key keeps its place.
	 */
	private final Map<Object, String> notificationMessageMap;

	public NotificationDialog(Object caller) {
		if (caller == null) {
			throw new IllegalArgumentException("Caller must not be null.");
		}
		this.caller = caller;
		this.notificationMessageMap = new LinkedHashMap<>();
		this.notificationLabel = new JLabel(" ");
	}

	/**
	 * A null message removes the key's entry, and applyButton must already be assigned, since both
	 * branches call it.
	 */
	protected final void putNotification(Object key, String newMessage) {
		if (newMessage == null) {
			this.notificationMessageMap.remove(key);
		} else {
			this.notificationMessageMap.put(key, newMessage);
		}
		StringBuilder sb = new StringBuilder();
		for (String message : this.notificationMessageMap.values()) {
			if (message != null) {
				sb.append(message);
				sb.append(' ');
			}
		}
		String msg = sb.toString().trim();
		if (msg.isEmpty()) {
			this.notificationLabel.setText(" ");
			this.applyButton.setEnabled(mandatoryFieldsValid());
		} else {
			this.notificationLabel.setText(HTML_START + msg + HTML_END);
			this.applyButton.setEnabled(false);
		}
	}

	protected boolean hasNotification(Object key) {
		return this.notificationMessageMap.get(key) != null;
	}

	protected boolean mandatoryFieldsValid() {
		return true;
	}

}
