/*
 * Mirrors the project's name and audio format between peers. Local changes are written as
 * commands, and received commands are applied to the open project with the same identifier.
 */
package org.branero.ui.sync;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.model.AudioChannels;
import org.branero.model.AudioProject;

/**
 * Sends the changes of the project's own properties to the peer and applies
 * the peer's.
 * 
 * The command <code>prname</code> (<i>project name</i>) carries the name, the
 * command <code>prfmt</code> (<i>project format</i>) the sample rate, sample
 * size, channels and endianness.
 */
class AudioProjectSyncObserver extends SyncAudioProjectModificationObserver {

	public AudioProjectSyncObserver(AudioProject audioProject, CommandSyncSocket commandSyncSocket) {
		super(audioProject, commandSyncSocket);
	}

	@Override
	public void audioProjectNameChanged(String oldValue, String newValue) {
		super.audioProjectNameChanged(oldValue, newValue);
		commandSyncSocket.printCommand(projectName, getAudioProject().getIdentifier(), newValue);
	}

	@Override
	public void audioProjectSampleRateChanged(int oldValue, int newValue) {
		super.audioProjectSampleRateChanged(oldValue, newValue);
		printProjectFormat();
	}

	@Override
	public void audioProjectSampleSizeInBitsChanged(int oldValue, int newValue) {
		super.audioProjectSampleSizeInBitsChanged(oldValue, newValue);
		printProjectFormat();
	}

	@Override
	public void audioProjectBigEndianChanged(boolean oldValue, boolean newValue) {
		super.audioProjectBigEndianChanged(oldValue, newValue);
		printProjectFormat();
	}

	@Override
	public void audioProjectChannelsChanged(AudioChannels oldValue, AudioChannels newValue) {
		super.audioProjectChannelsChanged(oldValue, newValue);
		printProjectFormat();
	}

	/**
	 * Any one format change sends all four fields, so the peer always gets a complete format, for
	 * example the id, "44100", "16", the channels constant name and "false".
	 */
	private void printProjectFormat() {
		AudioProject audioProject = getAudioProject();
		commandSyncSocket.printCommand(projectFormat, audioProject.getIdentifier(),
				String.valueOf(audioProject.getSampleRate()), String.valueOf(audioProject.getSampleSizeInBits()),
				audioProject.getChannels().name(), String.valueOf(audioProject.isBigEndian()));
	}

	private final SyncCommand projectName = new SyncCommand("prname") {
		protected void execute(String... parameters) throws SyncSocketException {
			// A project that is not open here is ignored.
			AudioProject audioProject = commandSyncSocket.findAudioProjectByIdentifier(parameters[0]);
			if (audioProject != null) {
				audioProject.setName(parameters[1]);
			}
		}
	};

	private final SyncCommand projectFormat = new SyncCommand("prfmt") {
		protected void execute(String... parameters) throws SyncSocketException {
			// Parameters are project id, sample rate, sample size in bits, channels constant name
			// and big-endian flag, in the same order that printProjectFormat writes them.
			AudioProject audioProject = commandSyncSocket.findAudioProjectByIdentifier(parameters[0]);
			if (audioProject != null) {
				// Fields are applied one by one. A field that fails to parse (parseInt's
				// NumberFormatException or valueOf's IllegalArgumentException) leaves the fields
				// set before it already changed.
				audioProject.setSampleRate(Integer.parseInt(parameters[1]));
				audioProject.setSampleSizeInBits(Integer.parseInt(parameters[2]));
				audioProject.setChannels(AudioChannels.valueOf(parameters[3]));
				audioProject.setBigEndian(Boolean.parseBoolean(parameters[4]));
			}
		}
	};

	public Collection<SyncCommand> getSyncCommands() {
		// The LinkedHashSet keeps insertion order.
		Collection<SyncCommand> ret = new LinkedHashSet<SyncCommand>();
		ret.add(projectName);
		ret.add(projectFormat);
		return ret;
	}
}
