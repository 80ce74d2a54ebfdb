/*
 * Keeps the sync settings (server port, last remote host and port, display behaviour, startup and
 * logging flags) in one serialized singleton that is read from and written back to a settings file
 * through ObjectStore, and connects the sync server and sockets to UI listeners. getInstance loads
 * or creates that object, and setAudioProjectLifecycleObservable must be called before
 * startSyncServer or createRemoteConnection, which otherwise throw. The server and the sockets
 * call back into this object, which tracks open command sockets and passes connect, disconnect,
 * start, stop and exception events on to the registered SynchronizationListeners. The setters of
 * persisted fields write the settings file again through store.
 */
package org.branero.ui.sync;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.branero.model.AudioProjectLifecycleObservable;
import org.branero.model.ObjectStore;

/**
 * {@link SyncManager} is the interface for the ui (swing) layer.
 *
 */
public final class SyncManager implements Serializable,
										  SyncSocketListener,
										  SyncServerListener,
										  CommandSyncSocketListener
{
	/**
	 * Only the non-transient instance fields are written to the settings file.
	 */
	private static final long serialVersionUID = 1L;

	private static final String PROPS_FILE = "sync.properties";

	/**
	 * Selects which directions displayIncoming and displayOutgoing report; Never makes both false.
	 */
	public static enum SyncProcessDisplayBehaviour
	{
		IncomingOnly,
		IncomingAndOutgoing,
		OutgoingOnly,
		Never
	}

	/** Defaulted to a random port, which can be changed by the user. */
	private int serverPort = (int) (Math.random() * (65535-1024) + 1024);
	/**
	 * Last remote host and port, written to the settings file on each set.
	 */
	private String lastRemoteHost;
	private int lastRemotePort;

	/**
	 * With the default IncomingOnly, displayIncoming is true and displayOutgoing is false.
	 */
	private SyncProcessDisplayBehaviour syncProcessDisplayBehaviour = SyncProcessDisplayBehaviour.IncomingOnly;
	private boolean syncServerAtStartupEnabled;
	private boolean loggingEnabled;

	/**
	 * Passed to every server and command socket created here; both creation paths throw while it
	 * is null.
	 */
	private transient AudioProjectLifecycleObservable audioProjectLifecycleObserver;

	/**
	 * Non-null from startSyncServer until the server reports syncServerStopped, and
	 * isSyncServerRunning reads only this field.
	 */
	private transient SyncServer syncServer;
	private transient Appendable logger;
	/**
	 * Single instance created lazily by getInstance.
	 */
	private static transient SyncManager instance;

	// The socket and server threads change and walk both sets, so they are copied on write.
	private final transient Collection<SynchronizationListener> listeners = new CopyOnWriteArraySet<SynchronizationListener>();
	private final transient Collection<CommandSyncSocket> commandSyncSockets = new CopyOnWriteArraySet<CommandSyncSocket>();

	// CONSTRUCTION
	SyncManager()
	{
	}

	/**
	 * Synchronized, so concurrent first calls load or create only one instance. When the read
	 * gives null, a default instance is created and stored at once, which keeps its random port,
	 * picked between 1024 and 65534, for later runs. Any read failure becomes an
	 * IllegalStateException. init runs on both paths because the logger is not persisted.
	 */
	public static synchronized SyncManager getInstance()
	{
		if(instance == null)
		{
			try
			{
				instance = (SyncManager) ObjectStore.read(PROPS_FILE);
			}
			catch(Exception ex)
			{
				throw new IllegalStateException(ex);
			}

			if(instance == null)
			{
				instance = new SyncManager();
				instance.store();
			}

			instance.init();
		}
		return instance;
	}

	private void init()
	{
		initLogger();
	}

	/**
	 * Derives the transient logger from the persisted flag: System.out when logging is on, null
	 * when it is off.
	 */
	private void initLogger()
	{
		if(isLoggingEnabled())
		{
			setLogger(System.out);
		}
		else
		{
			setLogger(null);
		}
	}

	public void setAudioProjectLifecycleObservable(
							AudioProjectLifecycleObservable audioProjectLifecycleObserver )
	{
		this.audioProjectLifecycleObserver = audioProjectLifecycleObserver;
	}

	public void initialize()
	{
		// Throws through startSyncServer if the observable has not been set yet.
		if(isSyncServerAtStartupEnabled())
		{
			startSyncServer();
		}
	}

	private void store()
	{
		try
		{
			ObjectStore.storeInSettingsDirectory(this, PROPS_FILE);
		}
		catch(IOException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public boolean isSyncServerRunning()
	{
		// Still true after stopSyncServer until the server's syncServerStopped callback clears the
		// field.
		return syncServer != null;
	}

	// SYNC SERVER

	public void startSyncServer()
	{
		// The running check comes before the initialization check, so a running server reports
		// "already running".
		if(isSyncServerRunning())
		{
			throw new IllegalStateException(
							SyncServer.class.getSimpleName() + " is already running." );
		}

		if(audioProjectLifecycleObserver == null)
		{
			throw new IllegalStateException(
							SyncManager.class.getSimpleName() + " is not initialized." );
		}
		syncServer = new SyncServer(getServerPort(), audioProjectLifecycleObserver);
		syncServer.setLogger(getLogger());

		// This manager is registered before start, so the server's start callback reaches it.
		syncServer.addSyncServerListener(this);
		syncServer.start();

		// listening on the incoming accepted sockets will be done when the
		// syncServerConnectionAccepted callback is executed.
	}

	public void stopSyncServer()
	{
		if(!isSyncServerRunning())
		{
			throw new IllegalStateException(
							SyncServer.class.getSimpleName() + " is not running." );
		}
		// finish does not clear syncServer; that happens only in syncServerStopped.
		syncServer.finish();
	}

	public void setSyncServerEnabled(boolean enabled)
	{
		// Does nothing when the requested state already matches, so unlike start and stop it never
		// throws for state.
		boolean running = isSyncServerRunning();
		if(enabled && !running)
		{
			startSyncServer();
		}
		if(!enabled && running)
		{
			stopSyncServer();
		}
	}

	public CommandSyncSocket createRemoteConnection(String host, int port)
																throws UnknownHostException,
																	   IOException
	{
		if(audioProjectLifecycleObserver == null)
		{
			throw new IllegalStateException(
							SyncManager.class.getSimpleName() + " is not initialized." );
		}

		// Connecting happens here, and a failed lookup or connect throws before any socket object
		// is created.
		Socket socket = new Socket(host, port);
		CommandSyncSocket syncSocket = new CommandSyncSocket(socket, audioProjectLifecycleObserver);
		syncSocket.setLogger(getLogger());
		// Both listener kinds are added before start, so syncSocketOpened records the socket in
		// commandSyncSockets.
		syncSocket.addSyncSocketListener(this);
		syncSocket.addCommandSyncSocketListener(this);
		syncSocket.start();
		// the socket is registered when the syncSocketOpened callback
		// is executed by the socket.

		return syncSocket;
	}

	/**
	 * @return all connected client sockets
	 */
	public Collection<CommandSyncSocket> getAllCommandSyncSockets()
	{
		// Returns a copy, so callers cannot change the tracked set.
		return new LinkedHashSet<CommandSyncSocket>(commandSyncSockets);
	}

	// CALLBACKS FROM INTERNAL SYNC STUFF
	//
	@Override
	public void binarySyncSocketCreated( BinarySyncSocket binarySyncSocket )
	{
		// Binary sockets get only the plain socket listener; their opening is what announces the
		// connection.
		binarySyncSocket.addSyncSocketListener(this);
	}

	@Override
	public void syncSocketOpened(SyncSocket syncSocket)
	{
		// An opening command socket is only recorded; listeners hear syncSocketConnected when the
		// binary socket opens, with its command socket, so a connected event means both sockets
		// are open.
		if(syncSocket instanceof CommandSyncSocket)
		{
			CommandSyncSocket commandSyncSocket = (CommandSyncSocket) syncSocket;
			commandSyncSockets.add(commandSyncSocket);
		}
		else if(syncSocket instanceof BinarySyncSocket)
		{
			BinarySyncSocket binarySyncSocket = (BinarySyncSocket) syncSocket;
			fireSyncSocketConnected( binarySyncSocket.getCommandSyncSocket() );
		}
	}

	@Override
	public void syncSocketClosed(SyncSocket syncSocket)
	{
		// Only a command socket's close removes it and fires a disconnect; a binary socket's close
		// is ignored.
		if(syncSocket instanceof CommandSyncSocket)
		{
			CommandSyncSocket commandSyncSocket = (CommandSyncSocket) syncSocket;
			commandSyncSockets.remove(commandSyncSocket);
			fireSyncSocketDisconnected(commandSyncSocket);
		}
	}

	@Override
	public void syncSocketExceptionOccured(Exception ex)
	{
		fireSyncExceptionOccured(ex);
	}

	@Override
	public void syncServerStarted(int port)
	{
		fireSyncServerStarted(port);
	}

	@Override
	public void syncServerConnectionAccepted(SyncSocket syncSocket)
	{
		// Accepted command sockets get this listener so their close is seen; the accepted socket
		// then counts as opened right away.
		if(syncSocket instanceof CommandSyncSocket)
		{
			syncSocket.addSyncSocketListener(this);
		}

		syncSocketOpened(syncSocket);
	}

	@Override
	public void syncServerStopped()
	{
		// Cleared before listeners are told, so they already see isSyncServerRunning as false.
		syncServer = null;
		fireSyncServerStopped();
	}

	@Override
	public void syncServerExceptionOccured(Exception ex)
	{
		fireSyncExceptionOccured(ex);
	}

	// GETTER / SETTER

	public Appendable getLogger()
	{
		return logger;
	}

	public void setLogger(Appendable logger)
	{
		// Also pushes the new logger to the running server and to every tracked command socket.
		this.logger = logger;

		// delegate to running stuff
		if(syncServer != null)
		{
			syncServer.setLogger(logger);
		}
		for(SyncSocket clientSocket : commandSyncSockets)
		{
			if(clientSocket != null)
			{
				clientSocket.setLogger(logger);
			}
		}
	}

	public boolean isLoggingEnabled()
	{
		return loggingEnabled;
	}

	public void setLoggingEnabled(boolean loggingEnabled)
	{
		// Acts only on a real change, which avoids needless file writes.
		if(this.loggingEnabled != loggingEnabled)
		{
			this.loggingEnabled = loggingEnabled;
			initLogger();
			store();
		}
	}

	public boolean isSyncServerAtStartupEnabled()
	{
		return syncServerAtStartupEnabled;
	}

	public void setSyncServerAtStartupEnabled( boolean syncServerAtStartupEnabled )
	{
		if(this.syncServerAtStartupEnabled != syncServerAtStartupEnabled)
		{
			this.syncServerAtStartupEnabled = syncServerAtStartupEnabled;
			store();
		}
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		if(this.serverPort != serverPort)
		{
			// Restarts before storing, so a server running on the old port is replaced.
			this.serverPort = serverPort;
			restartServerIfRunning();
			store();
		}
	}

	private void restartServerIfRunning()
	{
		if(isSyncServerRunning())
		{
			// startSyncServer throws while syncServer is set, so the restart waits until the old
			// server reports that it stopped.
			syncServer.addSyncServerListener( new SyncServerAdapter()
				{
					@Override
					public void syncServerStopped()
					{
						SyncManager.this.startSyncServer();
					}
				} );
			stopSyncServer();
		}
	}

	public void testServerPort(int testPort) throws IOException
	{
		// Binds and then closes a ServerSocket to check that the port is free; a bind failure
		// propagates. Nothing is checked when the port equals the configured one.
		if(serverPort != testPort)
		{
			ServerSocket server = null;
			try
			{
				// this may throw an exception if the port is already used by another app
				server = new ServerSocket(testPort);
			}
			finally
			{
				if( server != null && !server.isClosed() )
				{
					server.close();
				}
			}
		}
	}

	public static void testRemoteConnection( String host, int port )
												throws UnknownHostException, IOException
	{
		Socket socket = null;
		try
		{
			// Connect-and-close probe; lookup or connect failures propagate to the caller.
			socket = new Socket(host, port);
		}
		finally
		{
			if( socket != null && !socket.isClosed() )
			{
				socket.close();
			}
		}
	}

	public void addSynchronizationListener(SynchronizationListener listener)
	{
		listeners.add(listener);
	}

	public void removeSynchronizationListener(SynchronizationListener listener)
	{
		listeners.remove(listener);
	}

	// FIRERS

	private void fireSyncSocketConnected(CommandSyncSocket commandSyncSocket)
	{
		// The copy-on-write set iterates over a snapshot, so a listener may add or remove
		// listeners during dispatch.
		for(SynchronizationListener listener : listeners)
		{
			listener.syncSocketConnected(commandSyncSocket);
		}
	}

	private void fireSyncSocketDisconnected(CommandSyncSocket commandSyncSocket)
	{
		for(SynchronizationListener listener : listeners)
		{
			listener.syncSocketDisconnected(commandSyncSocket);
		}
	}

	private void fireSyncExceptionOccured(Exception ex)
	{
		for(SynchronizationListener listener : listeners)
		{
			listener.syncExceptionOccured(ex);
		}
	}

	private void fireSyncServerStarted(int port)
	{
		for(SynchronizationListener listener : listeners)
		{
			listener.syncServerStarted(port);
		}
	}

	private void fireSyncServerStopped()
	{
		for(SynchronizationListener listener : listeners)
		{
			listener.syncServerStopped();
		}
	}

	public int getLastRemotePort()
	{
		return lastRemotePort;
	}

	public void setLastRemotePort(int lastRemotePort)
	{
		// Stored on every call, even when the value is unchanged.
		this.lastRemotePort = lastRemotePort;
		store();
	}

	public String getLastRemoteHost()
	{
		return lastRemoteHost;
	}

	public void setLastRemoteHost(String lastRemoteHost)
	{
		this.lastRemoteHost = lastRemoteHost;
		store();
	}

	public void closeAllConnections()
	{
		// Iterates over a snapshot taken before any exit call.
		for(CommandSyncSocket c : new LinkedHashSet<CommandSyncSocket>(commandSyncSockets))
		{
			c.exit();
		}
	}

	public SyncProcessDisplayBehaviour getSyncProcessDisplayBehaviour()
	{
		return syncProcessDisplayBehaviour;
	}

	public void setSyncProcessDisplayBehaviour(
							SyncProcessDisplayBehaviour syncProcessDisplayBehaviour)
	{
		this.syncProcessDisplayBehaviour = syncProcessDisplayBehaviour;
		store();
	}

	public boolean displayIncoming()
	{
		// For example, OutgoingOnly makes this false and displayOutgoing true.
		return syncProcessDisplayBehaviour == SyncProcessDisplayBehaviour.IncomingAndOutgoing ||
			   syncProcessDisplayBehaviour == SyncProcessDisplayBehaviour.IncomingOnly;
	}

	public boolean displayOutgoing()
	{
		return syncProcessDisplayBehaviour == SyncProcessDisplayBehaviour.IncomingAndOutgoing ||
			   syncProcessDisplayBehaviour == SyncProcessDisplayBehaviour.OutgoingOnly;
	}
}
