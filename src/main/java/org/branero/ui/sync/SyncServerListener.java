package org.branero.ui.sync;

/**
 * Listener to be notified about the lifecycle of a {@link SyncServer} and the
 * connections it accepts.
 * 
 */
interface SyncServerListener {

	/**
	 * Called when the server listens on the given port.
	 * 
	 * @param port
	 */
	void syncServerStarted(int port);

	/**
	 * Called for every accepted command socket and every accepted binary
	 * socket, before the socket is started.
	 * 
	 * @param syncSocket
	 */
	void syncServerConnectionAccepted(SyncSocket syncSocket);

	/**
	 * Called once when the server has stopped listening.
	 */
	void syncServerStopped();

	/**
	 * Called if the server could not listen or accept.
	 * 
	 * @param ex
	 */
	void syncServerExceptionOccured(Exception ex);
}
