package org.branero.ui.sync;

/**
 * Convenience class that implements a {@link SyncServerListener} with empty
 * methods.
 */
class SyncServerAdapter implements SyncServerListener {

	public void syncServerStarted(int port) {
	}

	public void syncServerConnectionAccepted(SyncSocket syncSocket) {
	}

	public void syncServerStopped() {
	}

	public void syncServerExceptionOccured(Exception ex) {
	}
}
