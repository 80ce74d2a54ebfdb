/*
 * Keeps the tracks of a project in step with the peer. Name, description, enabled state and
 * removal travel as small commands keyed by project and track identifier. Adding a track or
 * changing its source device instead queues a BinaryAudioProject of the whole project. Incoming
 * commands resolve the track through findAudioTrack and change nothing when it yields null.
 */
package org.branero.ui.sync;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.model.AudioProject;
import org.branero.model.AudioTrack;
import org.branero.model.BinaryAudioProject;
import org.branero.model.SourceAudioDevice;

/**
 * Sends the changes of the project's tracks to the peer and applies the
 * peer's.
 * 
 * The commands <code>trname</code>, <code>trdesc</code> and
 * <code>trenab</code> carry the track's name, description and enabled state,
 * <code>trrem</code> removes a track. An added track and a new source device
 * bring devices along, so the whole project is sent via the binary socket and
 * the peer merges it.
 */
class AudioTrackSyncObserver extends SyncAudioProjectModificationObserver {

	public AudioTrackSyncObserver(AudioProject audioProject, CommandSyncSocket commandSyncSocket) {
		super(audioProject, commandSyncSocket);
	}

	@Override
	public void audioTrackAdded(AudioTrack track) {
		super.audioTrackAdded(track);
		// No command is written for an addition; the queued binary project is the only message
		// sent for a new track.
		queueBinaryDataset(new BinaryAudioProject(getAudioProject()));
	}

	@Override
	public void audioTrackRemoved(AudioTrack track) {
		super.audioTrackRemoved(track);
		// Removal needs only the two identifiers, and the receiver resolves the track itself.
		commandSyncSocket.printCommand(removeTrack, getAudioProject().getIdentifier(), track.getIdentifier());
	}

	@Override
	public void audioTrackNameChanged(AudioTrack audioTrack, String oldValue, String newValue) {
		super.audioTrackNameChanged(audioTrack, oldValue, newValue);
		commandSyncSocket.printCommand(trackName, getAudioProject().getIdentifier(), audioTrack.getIdentifier(), newValue);
	}

	@Override
	public void audioTrackDescriptionChanged(AudioTrack audioTrack, String oldValue, String newValue) {
		super.audioTrackDescriptionChanged(audioTrack, oldValue, newValue);
		commandSyncSocket.printCommand(trackDescription, getAudioProject().getIdentifier(), audioTrack.getIdentifier(),
				newValue);
	}

	@Override
	public void audioTrackEnabledChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
		super.audioTrackEnabledChanged(audioTrack, oldValue, newValue);
		// The flag is sent as "true" or "false" for parseBoolean on the receiving side.
		commandSyncSocket.printCommand(trackEnabled, getAudioProject().getIdentifier(), audioTrack.getIdentifier(),
				String.valueOf(newValue));
	}

	@Override
	public void audioTrackSourceAudioDeviceChanged(AudioTrack audioTrack, SourceAudioDevice oldValue,
			SourceAudioDevice newValue) {
		super.audioTrackSourceAudioDeviceChanged(audioTrack, oldValue, newValue);
		// Handled like an added track: the whole project is queued rather than a command.
		queueBinaryDataset(new BinaryAudioProject(getAudioProject()));
	}

	/**
	 * @return the track given by the first two parameters, or
	 *         <code>null</code>.
	 */
	private AudioTrack findAudioTrack(String... parameters) {
		// Parameters are project id, then track id. A project that is not open here yields null
		// directly. Otherwise the track lookup, possibly null, goes through requestIfMissing with
		// the project id.
		AudioProject audioProject = commandSyncSocket.findAudioProjectByIdentifier(parameters[0]);
		return audioProject == null ? null
				: requestIfMissing(audioProject.findAudioTrackByIdentifier(parameters[1]), parameters[0]);
	}

	private final SyncCommand removeTrack = new SyncCommand("trrem") {
		protected void execute(String... parameters) throws SyncSocketException {
			AudioTrack audioTrack = findAudioTrack(parameters);
			if (audioTrack != null) {
				// The track is removed through the project returned by its own getAudioProject,
				// not through the project looked up by identifier.
				audioTrack.getAudioProject().removeAudioTrack(audioTrack);
			}
		}
	};

	private final SyncCommand trackName = new SyncCommand("trname") {
		protected void execute(String... parameters) throws SyncSocketException {
			AudioTrack audioTrack = findAudioTrack(parameters);
			if (audioTrack != null) {
				// trname, trdesc and trenab share the layout project id, track id, new value.
				audioTrack.setName(parameters[2]);
			}
		}
	};

	private final SyncCommand trackDescription = new SyncCommand("trdesc") {
		protected void execute(String... parameters) throws SyncSocketException {
			AudioTrack audioTrack = findAudioTrack(parameters);
			if (audioTrack != null) {
				audioTrack.setDescription(parameters[2]);
			}
		}
	};

	private final SyncCommand trackEnabled = new SyncCommand("trenab") {
		protected void execute(String... parameters) throws SyncSocketException {
			AudioTrack audioTrack = findAudioTrack(parameters);
			if (audioTrack != null) {
				// Any text other than "true" in any case disables the track.
				audioTrack.setEnabled(Boolean.parseBoolean(parameters[2]));
			}
		}
	};

	public Collection<SyncCommand> getSyncCommands() {
		Collection<SyncCommand> ret = new LinkedHashSet<SyncCommand>();
		// There are four commands, with none for additions, which arrive as binary projects.
		ret.add(removeTrack);
		ret.add(trackName);
		ret.add(trackDescription);
		ret.add(trackEnabled);
		return ret;
	}
}
