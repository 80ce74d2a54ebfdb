package org.branero.ui.sync;

/**
 * Listener to be notified about the lifecycle of a {@link SyncSocket}.
 * 
 */
interface SyncSocketListener {

	/**
	 * Called by the socket's thread before it starts reading from the peer.
	 * 
	 * @param syncSocket
	 */
	void syncSocketOpened(SyncSocket syncSocket);

	/**
	 * Called by the socket's thread after the connection has been closed.
	 * 
	 * @param syncSocket
	 */
	void syncSocketClosed(SyncSocket syncSocket);

	/**
	 * Called if an error occurred while talking to the peer.
	 * 
	 * @param ex
	 */
	void syncSocketExceptionOccured(Exception ex);
}
