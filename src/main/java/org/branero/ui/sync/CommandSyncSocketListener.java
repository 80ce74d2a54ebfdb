package org.branero.ui.sync;

/**
 * Listener to be notified if a new binary socket is created.
 * 
 */
interface CommandSyncSocketListener {

	/**
	 * Called if a new binary socket is created.
	 * 
	 * @param binarySyncSocket
	 */
	void binarySyncSocketCreated(BinarySyncSocket binarySyncSocket);
}
