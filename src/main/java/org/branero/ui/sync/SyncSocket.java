package org.branero.ui.sync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.branero.model.AudioProject;
import org.branero.model.AudioProjectLifecycleObservable;

/**
 * Base of the sockets that connect this system with a peer system. It reads
 * and writes lines, runs {@link #process()} on its own
 * {@link SyncSocketThread} and tells its {@link SyncSocketListener}s when it
 * opens, closes or fails.
 * 
 * Lines are UTF-8 and end with '\n'. If a logger is set, every line read or
 * written is logged.
 */
public abstract class SyncSocket {

	static final String EXIT = "exit";
	private static final Charset CHARSET = StandardCharsets.UTF_8;

	private final Socket socket;
	final OutputStream os;
	final InputStream is;
	final AudioProjectLifecycleObservable audioProjectLifecycleObserver;
	private final boolean serverSide;
	/**
	 * Listeners may be added by other threads while the socket thread fires.
	 */
	private final Collection<SyncSocketListener> listeners = new CopyOnWriteArraySet<SyncSocketListener>();
	private Appendable logger;
	private volatile boolean exited;

	SyncSocket(Socket socket, OutputStream os, InputStream is,
			AudioProjectLifecycleObservable audioProjectLifecycleObserver, boolean serverSide) {
		this.socket = socket;
		this.os = new BufferedOutputStream(os);
		this.is = new BufferedInputStream(is);
		this.audioProjectLifecycleObserver = audioProjectLifecycleObserver;
		this.serverSide = serverSide;
	}

	/**
	 * @return the type byte that opens the handshake with the server.
	 */
	protected abstract int getType();

	/**
	 * Talks to the peer until the connection ends. Runs on the socket's own
	 * {@link SyncSocketThread}.
	 */
	protected abstract void process() throws IOException, SyncSocketException, SocketTimeoutException;

	/**
	 * Opens the connection to the server: the type byte, one byte holding the
	 * length of the session identifier, and the identifier.
	 */
	void writeHandshake(String sessionIdentifier) throws IOException {
		os.write(getType());
		os.write(sessionIdentifier.length());
		os.write(sessionIdentifier.getBytes());
		os.flush();
	}

	/**
	 * Runs {@link #process()} on a new {@link SyncSocketThread}.
	 */
	void start() {
		new SyncSocketThread(this).start();
	}

	boolean isServerSide() {
		return serverSide;
	}

	/**
	 * @return the next line without its line end, or <code>null</code> at the
	 *         end of the stream.
	 */
	String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = is.read()) != '\n') {
			if (b < 0) {
				return null;
			}
			line.write(b);
		}
		String ret = line.toString(CHARSET);
		log(" < ", ret);
		return ret;
	}

	/**
	 * Writes a line to the peer. Writers on other threads wait until the line
	 * is complete.
	 */
	synchronized void writeLine(String line) throws IOException {
		log(" > ", line);
		os.write(line.getBytes(CHARSET));
		os.write('\n');
		os.flush();
	}

	/**
	 * Tells the peer to close its side. This side closes when the peer has
	 * closed, so that what the peer still sends before it reads the exit does
	 * not meet a closed socket.
	 */
	public void exit() {
		// set first, since the peer may close before this side does
		exited = true;
		try {
			writeLine(EXIT);
		} catch (IOException e) {
			// the peer is gone already
			commitExit();
		}
	}

	/**
	 * Closes this side. Reading then ends, and the socket thread tells the
	 * listeners.
	 */
	void commitExit() {
		exited = true;
		try {
			socket.close();
		} catch (IOException e) {
			// closed anyway
		}
	}

	boolean isExited() {
		return exited;
	}

	public Socket getSocket() {
		return socket;
	}

	Appendable getLogger() {
		return logger;
	}

	/**
	 * @param logger
	 *            receives every line read or written; <code>null</code> turns
	 *            logging off.
	 */
	public void setLogger(Appendable logger) {
		this.logger = logger;
	}

	private void log(String direction, String line) {
		logLine(logger, getClass().getSimpleName() + " " + socket.getLocalPort() + direction + line);
	}

	/**
	 * Appends the line to the logger, if there is one.
	 */
	static void logLine(Appendable logger, String line) {
		if (logger != null) {
			try {
				logger.append(line + System.lineSeparator());
			} catch (IOException e) {
				// logging is optional
			}
		}
	}

	Collection<AudioProject> getAudioProjects() {
		return audioProjectLifecycleObserver.getAudioProjects();
	}

	/**
	 * @return the local project with the given identifier, or
	 *         <code>null</code>.
	 */
	AudioProject findAudioProjectByIdentifier(String identifier) {
		for (AudioProject audioProject : getAudioProjects()) {
			if (audioProject.getIdentifier().equals(identifier)) {
				return audioProject;
			}
		}
		return null;
	}

	void addSyncSocketListener(SyncSocketListener listener) {
		listeners.add(listener);
	}

	void fireSyncSocketOpened() {
		for (SyncSocketListener listener : listeners) {
			listener.syncSocketOpened(this);
		}
	}

	void fireSyncSocketClosed() {
		for (SyncSocketListener listener : listeners) {
			listener.syncSocketClosed(this);
		}
	}

	void fireSyncSocketExceptionOccured(Exception ex) {
		for (SyncSocketListener listener : listeners) {
			listener.syncSocketExceptionOccured(ex);
		}
	}
}
