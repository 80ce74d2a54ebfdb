/*
 * Runs two sync sides against each other in one JVM over loopback and checks that a project, its
 * audio file and later edits cross between them. The setup builds the server's project, opens it
 * in the server-side Projects and leaves the manager observing the client side. openRemoteProject
 * briefly points the manager at the server side while starting the server, then connects, lists
 * and fetches the project, and opens the copy on the client side. Work done on the other side is
 * checked through await, which polls a condition. The teardown undoes each setting a test made on
 * the manager.
 */
package org.branero.ui.sync;

import static org.branero.model.AudioTestSupport.addRecorder;
import static org.branero.model.AudioTestSupport.command;
import static org.branero.model.AudioTestSupport.newChainableDevice;
import static org.branero.model.AudioTestSupport.value;
import static org.branero.model.AudioTestSupport.writeRaw;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.branero.model.AudioProject;
import org.branero.model.AudioProjectLifecycleAdapter;
import org.branero.model.AudioTrack;
import org.branero.model.ChainableAudioDevice;
import org.branero.ui.AudioProjectLifecycleObserver;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two sides in one JVM on loopback: SyncManager runs the server with the server's projects, then
 * is handed the client's projects to open the connection, so each side has its own. Tracks are
 * read under the project's lock, under which the binary socket merges.
 */
public class SyncTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by all tests through getInstance, so closeAll must reset the listener, logger,
	 * connections and server after each test.
	 */
	private final SyncManager sync = SyncManager.getInstance();
	private final Projects server = new Projects();
	private final Projects client = new Projects();
	/**
	 * Filled by the listener's syncSocketConnected; a copy-on-write list lets await read it while
	 * callbacks add to it, whatever thread makes them.
	 */
	private final Collection<CommandSyncSocket> connected = new CopyOnWriteArrayList<CommandSyncSocket>();
	/**
	 * Every test that checks it passes the list's contents as the assertion message, so a failure
	 * shows the exceptions.
	 */
	private final Collection<Exception> errors = new CopyOnWriteArrayList<Exception>();
	private final SynchronizationListener listener = new SynchronizationAdapter() {
		@Override
		public void syncSocketConnected(CommandSyncSocket commandSyncSocket) {
			connected.add(commandSyncSocket);
		}

		@Override
		public void syncExceptionOccured(Exception ex) {
			errors.add(ex);
		}
	};
	private AudioProject original;
	private AudioTrack track;
	private File take;
	private ChainableAudioDevice volume;
	private CommandSyncSocket socket;

	/**
	 * The server's project: a track recorded into take.raw and a Volume at -3 on the master chain.
	 */
	@Before
	public void createServerProject() throws Exception {
		original = new AudioProject(folder.newFolder("server").getAbsolutePath());
		original.setName("Song");
		track = new AudioTrack(original);
		take = writeRaw(new File(original.getProjectPath(), "take.raw"), original.getAudioFormat(), 1000, 1, 2);
		addRecorder(track, false, take, 0);
		volume = newChainableDevice("Volume");
		original.getMasterAudioDeviceChain().addAudioDevice(volume);
		command(volume, "Level", "-3");
		server.open(original);
		sync.addSynchronizationListener(listener);
		// Afterwards the manager observes the client side; openRemoteProject switches to the
		// server side only around startSyncServer.
		sync.setAudioProjectLifecycleObservable(client);
	}

	@After
	public void closeAll() throws Exception {
		sync.removeSynchronizationListener(listener);
		sync.setLogger(null);
		sync.closeAllConnections();
		if (sync.isSyncServerRunning()) {
			sync.stopSyncServer();
		}
		// Polled until no socket remains, so the next test starts with none.
		await("the connections to close", () -> sync.getAllCommandSyncSockets().isEmpty());
	}

	@Test
	public void aClientOpensTheServersProjectWithItsAudioFile() throws Exception {
		AudioProject copy = openRemoteProject();

		assertEquals("Song", copy.getName());
		// Tracks are read under the project's lock, the same lock the socket holds while merging.
		synchronized (copy) {
			assertNotNull(copy.findAudioTrackByIdentifier(track.getIdentifier()));
		}
		File file = new File(copy.getProjectPath(), "take.raw");
		// The bytes are compared only once the lengths match, because the file may still be
		// growing.
		await("the audio file", () -> file.length() == take.length());
		assertArrayEquals(Files.readAllBytes(take.toPath()), Files.readAllBytes(file.toPath()));
		assertTrue(errors.toString(), errors.isEmpty());
	}

	/**
	 * The list of the server's projects, which openRemoteProject checks, keeps a name holding the
	 * separator of name and identifier.
	 */
	@Test
	public void aNameWithTheSeparatorIsListedWhole() throws Exception {
		original.setName("Song #2");
		assertEquals("Song #2", openRemoteProject().getName());
	}

	@Test
	public void aTrackAddedAndADeviceValueChangedOnOneSideAppearOnTheOther() throws Exception {
		AudioProject copy = openRemoteProject();

		// The new track travels from server to client, while the level change on the copy travels
		// from client to server, so both directions are checked.
		AudioTrack added = new AudioTrack(original);
		command(copy.findChainableAudioDeviceByIdentifier(volume.getIdentifier()), "Level", "-6.5");

		await("the track on the client", () -> {
			synchronized (copy) {
				return copy.findAudioTrackByIdentifier(added.getIdentifier()) != null;
			}
		});
		await("the value on the server", () -> "-6.5".equals(value(volume, "Level")));
		assertTrue(errors.toString(), errors.isEmpty());
	}

	/**
	 * Observers left on a closed connection would still write their commands, which the sockets
	 * log. A transfer still running when the user closes is no error.
	 */
	@Test
	public void closingTheConnectionStopsTheMirroring() throws Exception {
		StringBuffer log = new StringBuffer();
		sync.setLogger(log);
		AudioProject copy = openRemoteProject();
		original.setName("Before");
		// The mirroring is shown working before the close, so the later silence means something.
		await("the name on the client", () -> "Before".equals(copy.getName()));

		socket.exit();
		await("both sides to close", () -> sync.getAllCommandSyncSockets().isEmpty());
		original.setName("After");

		// With the logger set, any command still written after the close would appear here
		// containing the name "After".
		assertFalse(log.toString(), log.toString().contains("After"));
		assertEquals("Before", copy.getName());
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test
	public void theServerStopsAndRestartsOnAnotherPort() throws Exception {
		// Both ports are reserved together, so they differ.
		int[] ports = freePorts(2);
		sync.setServerPort(ports[0]);
		sync.setSyncServerEnabled(true);
		SyncManager.testRemoteConnection("127.0.0.1", ports[0]);

		// Changing the port of a running server moves it: the new port answers and the old one
		// refuses with ConnectException.
		sync.setServerPort(ports[1]);
		SyncManager.testRemoteConnection("127.0.0.1", ports[1]);
		assertThrows(ConnectException.class, () -> SyncManager.testRemoteConnection("127.0.0.1", ports[0]));

		sync.setSyncServerEnabled(false);
		assertFalse(sync.isSyncServerRunning());
		assertThrows(ConnectException.class, () -> SyncManager.testRemoteConnection("127.0.0.1", ports[1]));

		sync.setSyncServerAtStartupEnabled(true);
		try {
			// With the startup flag set, initialize starts the server again; the finally resets
			// the flag so later tests don't inherit it.
			sync.initialize();
		} finally {
			sync.setSyncServerAtStartupEnabled(false);
		}
		SyncManager.testRemoteConnection("127.0.0.1", ports[1]);
	}

	/**
	 * A project hears its own lifecycle events also when the observer has no listener.
	 */
	@Test
	public void aProjectOpenedWithoutObserverListenersHearsItsOwnEvent() {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		Collection<AudioProject> opened = new CopyOnWriteArrayList<AudioProject>();
		project.addAudioProjectLifecycleListener(new AudioProjectLifecycleAdapter() {
			@Override
			public void audioProjectOpened(AudioProject audioProject) {
				opened.add(audioProject);
			}
		});
		new Projects().open(project);
		// The listener was added on the project itself, and the new Projects has none of its own.
		assertTrue(opened.contains(project));
	}

	/**
	 * Starts the server, connects, lists the server's projects and opens the original as the GUI's
	 * OpenRemoteAudioProjectDialog does.
	 */
	private AudioProject openRemoteProject() throws Exception {
		// A fresh port on each call avoids clashing with a server from an earlier test.
		sync.setServerPort(freePorts(1)[0]);
		sync.setAudioProjectLifecycleObservable(server);
		sync.startSyncServer();
		// Switched back before connecting, so the connection and the fetched copy belong to the
		// client side.
		sync.setAudioProjectLifecycleObservable(client);
		socket = sync.createRemoteConnection("127.0.0.1", sync.getServerPort());
		await("the connection", () -> connected.contains(socket));

		// The listing maps each project identifier to its name; a name holding the separator must
		// come back whole.
		assertEquals(original.getName(), socket.listRemoteAudioProjects().get(original.getIdentifier()));
		// newFolder fails if "client" already exists, so openRemoteProject can run only once per
		// test.
		AudioProject copy = socket.getRemoteAudioProject(original.getIdentifier(), folder.newFolder("client").getAbsolutePath());
		client.open(copy);
		return copy;
	}

	private static int[] freePorts(int count) throws Exception {
		// All sockets stay open until every port is read, so the OS hands out distinct ports; port
		// 0 asks it to pick one.
		ServerSocket[] sockets = new ServerSocket[count];
		int[] ports = new int[count];
		for (int i = 0; i < count; i++) {
			sockets[i] = new ServerSocket(0);
			ports[i] = sockets[i].getLocalPort();
		}
		for (ServerSocket serverSocket : sockets) {
			serverSocket.close();
		}
		return ports;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// For example, with a 5000 ms deadline and 20 ms sleeps the condition is checked about 250
		// times before fail throws and ends the loop.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * The open projects of one side, opened as the GUI's AudioProjectLifecycleManager does.
	 */
	private static class Projects extends AudioProjectLifecycleObserver {
		void open(AudioProject audioProject) {
			// The project is registered before the open event fires, so listeners that react to
			// the event already find it registered.
			registerAudioProject(audioProject);
			fireAudioProjectOpened(audioProject);
		}
	}
}
