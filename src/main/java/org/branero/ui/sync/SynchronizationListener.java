package org.branero.ui.sync;

/**
 * Listener of the {@link SyncManager}, to be notified about connections, the
 * sync server and errors of the synchronization.
 * 
 */
public interface SynchronizationListener {

	/**
	 * Called when a connection to a peer is complete, that is its binary
	 * socket is open too.
	 * 
	 * @param commandSyncSocket
	 */
	void syncSocketConnected(CommandSyncSocket commandSyncSocket);

	/**
	 * Called when a connection to a peer has been closed.
	 * 
	 * @param commandSyncSocket
	 */
	void syncSocketDisconnected(CommandSyncSocket commandSyncSocket);

	/**
	 * Called if an error occurred in a connection or in the sync server.
	 * 
	 * @param ex
	 */
	void syncExceptionOccured(Exception ex);

	/**
	 * Called when the sync server listens on the given port.
	 * 
	 * @param port
	 */
	void syncServerStarted(int port);

	/**
	 * Called when the sync server has stopped.
	 */
	void syncServerStopped();
}
