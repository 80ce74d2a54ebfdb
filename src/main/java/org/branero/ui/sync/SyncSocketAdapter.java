package org.branero.ui.sync;

/**
 * Convenience class that implements a {@link SyncSocketListener} with empty
 * methods.
 */
class SyncSocketAdapter implements SyncSocketListener {

	public void syncSocketOpened(SyncSocket syncSocket) {
	}

	public void syncSocketClosed(SyncSocket syncSocket) {
	}

	public void syncSocketExceptionOccured(Exception ex) {
	}
}
