package org.branero.ui.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.branero.model.AudioProject;
import org.branero.model.AudioProjectLifecycleAdapter;
import org.branero.model.AudioProjectLifecycleListener;
import org.branero.model.AudioProjectLifecycleObservable;
import org.branero.model.BinaryAudioProject;
import org.branero.model.IdentifierGenerator;

/**
 * The command sync socket is the main connector to the peer system that is
 * needed for the sync. Its tasks are:
 * <ul>
 * <li>Identify client
 * <li>Synchronize client/server data
 * <li>Initiate a binary sync socket
 * </ul>
 */
public class CommandSyncSocket extends SyncSocket {

	private static final String BINARY = "binary";
	private static final String READY = "ready";
	private static final String TIMEASYNC = "TIMEASYNC";
	private static final String TIME = "TIME";
	private static final String ALLOWED_SYNC_DIFF = "allowed.sync.difference";
	private final Collection<SyncCommand> syncCommands = new CopyOnWriteArraySet<SyncCommand>();
	private final RemoteAudioProjectProvider remoteAudioProjectProvider;
	private volatile BinarySyncSocket binarySyncSocket;
	private String sessionIdentifier;
	private AudioProjectLifecycleListener audioProjectLifecycleListener = new AudioProjectLifecycleAdapter() {
		@Override
		public void audioProjectOpened(AudioProject audioProject) {
			createObserver(audioProject);
		}
	};
	private Collection<CommandSyncSocketListener> listeners;

	/**
	 * Constructor for the server side.
	 * 
	 * @param socket
	 * @param os
	 * @param is
	 * @param audioProjectLifecycleObserver
	 */
	CommandSyncSocket(final Socket socket, OutputStream os, InputStream is,
			AudioProjectLifecycleObservable audioProjectLifecycleObserver) {
		super(socket, os, is, audioProjectLifecycleObserver, true);
		this.remoteAudioProjectProvider = new RemoteAudioProjectProvider(this);
		registerListeners();
		registerSyncCommands();
	}

	/**
	 * Constructor for the client side.
	 * 
	 * @param socket
	 * @param audioProjectLifecycleObserver
	 * @throws IOException
	 */
	CommandSyncSocket(final Socket socket,
			AudioProjectLifecycleObservable audioProjectLifecycleObserver) throws IOException {
		super(socket, socket.getOutputStream(), socket.getInputStream(),
				audioProjectLifecycleObserver, false);
		this.remoteAudioProjectProvider = new RemoteAudioProjectProvider(this);
		registerListeners();
		registerSyncCommands();
		
		// Handshake with remote computer.
		String sessionIdentifier = IdentifierGenerator.generateIdentifier();
		setSessionIdentifier(sessionIdentifier);
		writeHandshake(sessionIdentifier);
	}

	@Override
	protected final int getType() {
		return 1;
	}

	@Override
	protected final void process() throws IOException, SyncSocketException, SocketTimeoutException {
		try {
			if (isServerSide()) {
				initConnection();
			}

			String line;
			while ((line = readLine()) != null) {
				if (EXIT.equals(line)) {
					if (binarySyncSocket != null) {
						binarySyncSocket.exit();
					}
					commitExit();
					break;
				}

				if (TIME.equals(line)) {
					writeLine(TIME + System.currentTimeMillis());
				}

				else if (line.startsWith(TIMEASYNC)) {
					exit();
					throw new SyncSocketException(line.substring(TIMEASYNC.length()));
				}

				else if (BINARY.equals(line)) {
					Socket socket = getSocket();
					InetAddress inetAddress = socket.getInetAddress();
					int port = socket.getPort();
					Socket sock = new Socket(inetAddress, port);
					binarySyncSocket = new BinarySyncSocket(sock, this, audioProjectLifecycleObserver);
					binarySyncSocket.setLogger(getLogger());
					binarySyncSocket.start();

					// notify server thread that this command socket is ready
					ready();
				}

				else if (READY.equals(line)) {
					waitUntilReady();

					Collection<AudioProject> audioProjects = getAudioProjects();
					for (AudioProject audioProject : audioProjects) {
						binarySyncSocket.addBinaryDatasetToQueue(new BinaryAudioProject(audioProject));
					}
				}

				else {
					boolean found = false;
					for (SyncCommand cmd : syncCommands) {
						if (cmd.execIfMatches(line)) {
							found = true;
							break;
						}
					}
					assert found || audioProjectLifecycleObserver.getAudioProjects().isEmpty() : "No "
							+ SyncCommand.class.getSimpleName() + " found for line '" + line + "'.";
				}
			}
		}
		
		finally {
			audioProjectLifecycleObserver.removeAudioProjectLifecycleListener(audioProjectLifecycleListener);
		}
	}
	
	private void initConnection() throws IOException {
		long localTimeStart = System.currentTimeMillis();
		writeLine(TIME);
		String line = readLine();
		long localTimeResponse = System.currentTimeMillis();
		long remoteTime = Long.parseLong(line.substring(TIME.length()));
		long networkLatency = localTimeResponse - localTimeStart;
		long diff = remoteTime - localTimeResponse;
		diff = diff < 0 ? diff * -1 : diff;
		diff -= networkLatency;
		diff = diff < 0 ? 0 : diff;
		String allowedSyncDiff = System.getProperty(ALLOWED_SYNC_DIFF);
		if(allowedSyncDiff == null) {
			allowedSyncDiff="1500";
			// Default allowed sync difference in ms between both sides.
			System.setProperty(ALLOWED_SYNC_DIFF, allowedSyncDiff);
		}
		long allowedDiff = Long.parseLong(allowedSyncDiff);
		if (allowedDiff >= 0 && diff > allowedDiff) {
			DateFormat df = DateFormat.getDateTimeInstance();
			String msg = getTimeAsyncErrorMessage() + "Difference: " + diff + "ms, Server time: "
					+ df.format(new Date(localTimeResponse)) + ", Client time: " + df.format(new Date(remoteTime)) + ", Network latency: " + networkLatency + "ms.";
			writeLine(TIMEASYNC + msg);
			fireSyncSocketExceptionOccured(new SyncSocketException(msg + " Alternatively set the server's JVM system property '" + ALLOWED_SYNC_DIFF + "' to a higher value or to a negative value to turn this check off."));
		} else {
			writeLine(BINARY);
		}
	}

	private static String getTimeAsyncErrorMessage() {
		return "The remote time differs from the local time. " +
				"For an accurate synchronization, the system clocks must be nearly the same, because changes to the project are " +
				"detected inter alia by the timestamp the changes are made. " +
				"Please assert that the time difference is below or equal to " + System.getProperty(ALLOWED_SYNC_DIFF) + "ms by adjusting either the remote or the local system clock. ";
	}

	public final Map<String, String> listRemoteAudioProjects() throws SocketTimeoutException {
		return remoteAudioProjectProvider.listRemoteAudioProjects();
	}

	public final AudioProject getRemoteAudioProject(String identifier, String localProjectPath) throws SocketTimeoutException {
		return remoteAudioProjectProvider.getRemoteAudioProject(identifier, localProjectPath);
	}

	final void requestRemoteAudioProject(String identifier) {
		remoteAudioProjectProvider.requestRemoteAudioProject(identifier);
	}

	private void registerSyncCommands() {
		syncCommands.addAll(remoteAudioProjectProvider.getSyncCommands());
	}

	void waitUntilReady() throws SocketTimeoutException {
		long start = System.currentTimeMillis();
		while (binarySyncSocket == null) {
			if(System.currentTimeMillis() - start > 20000) {
				throw new SocketTimeoutException("Binary Connection Timeout.");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the string "ready" to the peer socket.
	 */
	void ready() {
		try {
			writeLine(READY);
		} catch (IOException e) {
			fireSyncSocketExceptionOccured(e);
		}
	}

	private void registerListeners() {
		audioProjectLifecycleObserver.addAudioProjectLifecycleListener(audioProjectLifecycleListener);
		Collection<AudioProject> audioProjects = audioProjectLifecycleObserver.getAudioProjects();
		for (AudioProject audioProject : audioProjects) {
			createObserver(audioProject);
		}
	}

	private void createObserver(AudioProject audioProject) {
		syncCommands.addAll(new AudioDeviceSyncObserver(audioProject, this).getSyncCommands());
		syncCommands.addAll(new AudioProjectSyncObserver(audioProject, this).getSyncCommands());
		syncCommands.addAll(new AudioTrackSyncObserver(audioProject, this).getSyncCommands());
	}

	public BinarySyncSocket getBinarySyncSocket() {
		return binarySyncSocket;
	}
	
	void setBinarySyncSocket(BinarySyncSocket binarySyncSocket) {
		this.binarySyncSocket = binarySyncSocket;
		syncCommands.addAll(binarySyncSocket.getSyncCommands());
	}

	public final String getSessionIdentifier() {
		return sessionIdentifier;
	}

	void setSessionIdentifier(String sessionIdentifier) {
		this.sessionIdentifier = sessionIdentifier;
	}

	/**
	 * Forces a write of a command to the peer system, regardless of the
	 * calling thread.
	 * 
	 * @param syncCommand
	 * @param parameters
	 */
	void forceWriteCommand(SyncCommand syncCommand, String... parameters) {
		String commandString = syncCommand.getCommandString(parameters);
		try {
			writeLine(commandString);
		} catch (IOException e) {
			// a transfer still running when the connection is closed on purpose is not an error
			if (!isExited()) {
				fireSyncSocketExceptionOccured(e);
			}
		}
	}

	/**
	 * Writes the command to the peer if the calling thread may write.
	 * 
	 * @param syncCommand
	 * @param parameters
	 */
	void printCommand(SyncCommand syncCommand, String... parameters) {
		if (mayWrite()) {
			forceWriteCommand(syncCommand, parameters);
		}
	}

	/**
	 * Examines the caller thread whether it may write to the peer or not.
	 * 
	 * Sync socket threads may only write on the server side, and only if they
	 * belong neither to this socket nor to its binary socket.
	 * 
	 * @return <code>false</code> if this socket or its binary peer socket is the
	 *         caller.
	 */
	boolean mayWrite() {
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof SyncSocketThread) {
			// do not write on the client side
			if (!isServerSide()) {
				return false;
			}

			// do not write if this command socket asks...
			SyncSocketThread syncSocketThread = (SyncSocketThread) currentThread;
			if (syncSocketThread.syncSocket == this) {
				return false;
			}

			// ...or if the binary socket asks.
			if (syncSocketThread.syncSocket == binarySyncSocket) {
				return false;
			}
		}

		return true;
	}

	public final void setLogger(Appendable logger) {
		super.setLogger(logger);
		if(binarySyncSocket != null) {
			binarySyncSocket.setLogger(logger);
		}
	}

	void addCommandSyncSocketListener(CommandSyncSocketListener listener) {
		if (listeners == null) {
			listeners = new LinkedHashSet<CommandSyncSocketListener>();
		}
		listeners.add(listener);
	}

	void removeCommandSyncSocketListener(CommandSyncSocketListener listener) {
		if (listeners == null) {
			return;
		}
		listeners.remove(listener);
	}

	/**
	 * Fires event if a binary peer socket was created.
	 * 
	 * @param binarySyncSocket
	 */
	void fireBinarySyncSocketCreated(BinarySyncSocket binarySyncSocket) {
		if (listeners == null) {
			return;
		}
		for (CommandSyncSocketListener listener : listeners) {
			listener.binarySyncSocketCreated(binarySyncSocket);
		}
	}
}
