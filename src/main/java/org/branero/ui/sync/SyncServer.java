package org.branero.ui.sync;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.branero.model.AudioProjectLifecycleObservable;

/**
 * Listens on the sync port and accepts the connections of the clients.
 * 
 * Every client opens a command connection and then a binary connection. Each
 * begins with a handshake: the type byte of the socket (1 for command, 2 for
 * binary), one byte holding the length of the session identifier, and the
 * identifier. The binary socket is paired with the command socket of the same
 * session.
 */
class SyncServer extends Thread {

	private final int port;
	private final AudioProjectLifecycleObservable audioProjectLifecycleObserver;
	/**
	 * Notified in registration order; a list, because the same adapter class
	 * may be added twice.
	 */
	private final Collection<SyncServerListener> listeners = new CopyOnWriteArrayList<SyncServerListener>();
	/**
	 * Command sockets waiting for their binary socket, by session identifier.
	 */
	private final Map<String, CommandSyncSocket> commandSyncSockets = new ConcurrentHashMap<String, CommandSyncSocket>();
	private ServerSocket serverSocket;
	private IOException listenException;
	private boolean finished;
	private Appendable logger;

	SyncServer(int port, AudioProjectLifecycleObservable audioProjectLifecycleObserver) {
		super(SyncServer.class.getSimpleName() + " " + port);
		this.port = port;
		this.audioProjectLifecycleObserver = audioProjectLifecycleObserver;
		setDaemon(true);
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			// reported by the server thread
			listenException = e;
		}
	}

	@Override
	public void run() {
		if (listenException != null) {
			fireSyncServerExceptionOccured(listenException);
			finish();
			return;
		}
		log("listening on port " + port);
		fireSyncServerStarted(port);
		while (!isFinished()) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				// accept fails when finish closes the server socket
				if (!isFinished()) {
					fireSyncServerExceptionOccured(e);
					finish();
				}
				continue;
			}
			try {
				accept(socket);
			} catch (IOException e) {
				fireSyncServerExceptionOccured(e);
			}
		}
	}

	private void accept(Socket socket) throws IOException {
		OutputStream os = socket.getOutputStream();
		DataInputStream is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		int type;
		String sessionIdentifier;
		try {
			type = is.readUnsignedByte();
			byte[] identifier = new byte[is.readUnsignedByte()];
			is.readFully(identifier);
			sessionIdentifier = new String(identifier);
		} catch (EOFException e) {
			// a connection test connects and closes at once
			socket.close();
			return;
		}
		log("accepted connection of type " + type + " from " + socket.getRemoteSocketAddress() + ", session "
				+ sessionIdentifier);

		if (type == 1) {
			CommandSyncSocket commandSyncSocket = new CommandSyncSocket(socket, os, is, audioProjectLifecycleObserver);
			commandSyncSocket.setSessionIdentifier(sessionIdentifier);
			commandSyncSocket.setLogger(logger);
			commandSyncSockets.put(sessionIdentifier, commandSyncSocket);
			fireSyncServerConnectionAccepted(commandSyncSocket);
			commandSyncSocket.start();
		} else {
			CommandSyncSocket commandSyncSocket = commandSyncSockets.remove(sessionIdentifier);
			if (commandSyncSocket == null) {
				socket.close();
				return;
			}
			BinarySyncSocket binarySyncSocket = new BinarySyncSocket(socket, os, is, commandSyncSocket,
					audioProjectLifecycleObserver);
			binarySyncSocket.setLogger(logger);
			commandSyncSocket.setBinarySyncSocket(binarySyncSocket);
			fireSyncServerConnectionAccepted(binarySyncSocket);
			binarySyncSocket.start();
		}
	}

	/**
	 * Stops listening. The port is free and the listeners are told before this
	 * method returns, so the server can be started again at once. Open
	 * connections stay open.
	 */
	void finish() {
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = true;
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
		// the port is free once the thread has left accept
		if (Thread.currentThread() != this && isAlive()) {
			try {
				join();
			} catch (InterruptedException e) {
				// stopped anyway
			}
		}
		log("stopped");
		fireSyncServerStopped();
	}

	private synchronized boolean isFinished() {
		return finished;
	}

	void setLogger(Appendable logger) {
		this.logger = logger;
	}

	private void log(String message) {
		SyncSocket.logLine(logger, SyncServer.class.getSimpleName() + " " + port + ": " + message);
	}

	void addSyncServerListener(SyncServerListener listener) {
		listeners.add(listener);
	}

	private void fireSyncServerStarted(int port) {
		for (SyncServerListener listener : listeners) {
			listener.syncServerStarted(port);
		}
	}

	private void fireSyncServerConnectionAccepted(SyncSocket syncSocket) {
		for (SyncServerListener listener : listeners) {
			listener.syncServerConnectionAccepted(syncSocket);
		}
	}

	private void fireSyncServerStopped() {
		for (SyncServerListener listener : listeners) {
			listener.syncServerStopped();
		}
	}

	private void fireSyncServerExceptionOccured(Exception ex) {
		for (SyncServerListener listener : listeners) {
			listener.syncServerExceptionOccured(ex);
		}
	}
}
