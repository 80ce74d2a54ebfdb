package org.branero.ui.sync;

/**
 * Thrown if the synchronization with the peer system can not go on, for
 * example if the system clocks of both sides differ too much.
 */
public class SyncSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public SyncSocketException(String message) {
		super(message);
	}
}
