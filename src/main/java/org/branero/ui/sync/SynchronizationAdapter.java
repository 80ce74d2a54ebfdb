package org.branero.ui.sync;

/**
 * Convenience class that implements a {@link SynchronizationListener} with
 * empty methods.
 */
public class SynchronizationAdapter implements SynchronizationListener {

	public void syncSocketConnected(CommandSyncSocket commandSyncSocket) {
	}

	public void syncSocketDisconnected(CommandSyncSocket commandSyncSocket) {
	}

	public void syncExceptionOccured(Exception ex) {
	}

	public void syncServerStarted(int port) {
	}

	public void syncServerStopped() {
	}
}
