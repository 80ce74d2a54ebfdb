package org.branero.ui.sync;

import java.io.IOException;

/**
 * The thread a {@link SyncSocket} reads on. Changes made by this thread come
 * from the peer, so the command socket knows by it whom not to send them back
 * to.
 */
class SyncSocketThread extends Thread {

	final SyncSocket syncSocket;

	SyncSocketThread(SyncSocket syncSocket) {
		super(syncSocket.getClass().getSimpleName() + " " + syncSocket.getSocket().getRemoteSocketAddress());
		this.syncSocket = syncSocket;
		setDaemon(true);
	}

	/**
	 * Fires opened, processes, and at the end closes the socket and fires
	 * closed. A read error after an exit on purpose is not reported; an end of
	 * the stream without an exit is reported as a lost connection.
	 */
	@Override
	public void run() {
		syncSocket.fireSyncSocketOpened();
		try {
			syncSocket.process();
			if (!syncSocket.isExited()) {
				syncSocket.fireSyncSocketExceptionOccured(new SyncSocketException("The connection to "
						+ syncSocket.getSocket().getRemoteSocketAddress() + " has been lost."));
			}
		} catch (Exception e) {
			if (!(syncSocket.isExited() && e instanceof IOException)) {
				syncSocket.fireSyncSocketExceptionOccured(e);
			}
		} finally {
			syncSocket.commitExit();
			syncSocket.fireSyncSocketClosed();
		}
	}
}
