package org.branero.ui.sync;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.branero.model.AudioProject;
import org.branero.model.BinaryAudioProject;

/**
 * Makes it possible to list and open the audio projects of the peer system.
 * 
 * The mechanism is the following:
 * 
 * One side sends the command <code>lstpr</code> (<i>list projects</i>) and
 * waits until it receives the response for this command. The peer reads the
 * command by its {@link SyncCommand} instance and sends the command
 * <code>rlstpr</code> (<i>receive projects</i>) plus the name and identifier
 * of each opened audio project. The command <code>getpr</code> (<i>get
 * project</i>) requests a single project by its identifier, which the peer
 * then sends back via its binary socket.
 */
class RemoteAudioProjectProvider implements SyncCommandProvider {

	private final CommandSyncSocket commandSyncSocket;
	/**
	 * Alias for <code>null</code> project names in a command parameter list.
	 */
	private static final String NULL_REPLACEMENT = "[NULL]";
	private static final String NAME_IDENTIFIER_SEPARATOR = "#";
	private volatile boolean projectListRequestRunning;
	private AudioProject newLocalAudioProject;
	private Map<String, String> audioProjectIdentifierToNameMap;

	public RemoteAudioProjectProvider(CommandSyncSocket commandSyncSocket) {
		this.commandSyncSocket = commandSyncSocket;
	}

	/**
	 * Returns the audioProjectIdentifierToNameMap, containing all remote
	 * {@link AudioProject}s' identifiers and names.
	 * 
	 * @return audioProjectIdentifierToNameMap containing the names of all remote
	 *         audio projects, mapped by their identifier.
	 */
	public Map<String, String> listRemoteAudioProjects() throws SocketTimeoutException {
		projectListRequestRunning = true;
		commandSyncSocket.printCommand(listProjects);
		long start = System.currentTimeMillis();
		while (projectListRequestRunning) {
			if (System.currentTimeMillis() - start > 20000) {
				throw new SocketTimeoutException("Connection timeout while gathering remote audio project list.");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return audioProjectIdentifierToNameMap;
	}

	/**
	 * Returns a newly created {@link AudioProject} instance representing the
	 * remote {@link AudioProject} that is identified by the passed parameter.
	 * 
	 * @param identifier
	 *            of the remote project.
	 * @return the local {@link AudioProject} instance representing the remote counterpart.
	 */
	public AudioProject getRemoteAudioProject(String identifier, String localProjectPath) throws SocketTimeoutException {
		newLocalAudioProject = new AudioProject(localProjectPath);
		newLocalAudioProject.setIdentifier(identifier);
		commandSyncSocket.audioProjectLifecycleObserver.registerAudioProject(newLocalAudioProject);
		commandSyncSocket.printCommand(getProject, identifier);
		long start = System.currentTimeMillis();
		while (newLocalAudioProject.getLastSyncTime() == 0) {
			if (System.currentTimeMillis() - start > 20000) {
				commandSyncSocket.audioProjectLifecycleObserver.unregisterAudioProject(newLocalAudioProject);
				throw new SocketTimeoutException("Connection timeout while gathering remote audio project.");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		commandSyncSocket.getBinarySyncSocket().addBinaryDatasetToQueue(new BinaryAudioProject(newLocalAudioProject));
		return newLocalAudioProject;
	}

	/**
	 * Asks the peer for its copy of the project, which is merged here when it
	 * arrives.
	 * 
	 * @param identifier
	 *            of the project.
	 */
	void requestRemoteAudioProject(String identifier) {
		commandSyncSocket.forceWriteCommand(getProject, identifier);
	}

	private final SyncCommand listProjects = new SyncCommand("lstpr") {
		protected void execute(String... parameters) throws SyncSocketException {
			Collection<AudioProject> audioProjects = commandSyncSocket.audioProjectLifecycleObserver.getAudioProjects();
			Collection<String> projectNameAndIdentifiers = new ArrayList<String>();
			for (AudioProject audioProject : audioProjects) {
				String name = audioProject.getName();
				name = name == null ? NULL_REPLACEMENT : name;
				projectNameAndIdentifiers.add(name + NAME_IDENTIFIER_SEPARATOR + audioProject.getIdentifier());
			}
			commandSyncSocket.forceWriteCommand(listProjectResults, projectNameAndIdentifiers.toArray(new String[0]));
		}
	};

	private final SyncCommand listProjectResults = new SyncCommand("rlstpr") {
		
		protected void execute(String... parameters) throws SyncSocketException {
			audioProjectIdentifierToNameMap = new LinkedHashMap<String, String>();
			for (String projectNameAndIdentifier : parameters) {
				// The identifier never holds the separator, but the name may, so the last one splits.
				int separatorIndex = projectNameAndIdentifier.lastIndexOf(NAME_IDENTIFIER_SEPARATOR);
				String projectName = projectNameAndIdentifier.substring(0, separatorIndex);
				if (NULL_REPLACEMENT.equals(projectName)) {
					projectName = null;
				}
				String projectIdentifier = projectNameAndIdentifier.substring(separatorIndex + 1);
				audioProjectIdentifierToNameMap.put(projectIdentifier, projectName);
			}
			projectListRequestRunning = false;
		}
	};

	private final SyncCommand getProject = new SyncCommand("getpr") {
		protected void execute(String... parameters) throws SyncSocketException {
			String projectIdentifier = parameters[0];
			AudioProject audioProject = commandSyncSocket.findAudioProjectByIdentifier(projectIdentifier);
			// An unknown project is not answered, and the requester times out.
			if (audioProject != null) {
				// The request may come before the binary socket of this session.
				try {
					commandSyncSocket.waitUntilReady();
				} catch (SocketTimeoutException e) {
					throw new SyncSocketException(e.getMessage());
				}
				commandSyncSocket.getBinarySyncSocket().addBinaryDatasetToQueue(new BinaryAudioProject(audioProject));
			}
		}
	};

	public Collection<SyncCommand> getSyncCommands() {
		Collection<SyncCommand> ret = new LinkedHashSet<SyncCommand>();
		ret.add(listProjects);
		ret.add(listProjectResults);
		ret.add(getProject);
		return ret;
	}
}
