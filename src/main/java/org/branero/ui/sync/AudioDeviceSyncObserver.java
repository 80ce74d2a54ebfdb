/*
 * Translates local device and chain changes into commands for the peer, and applies the peer's
 * commands to the matching project. Each listener override calls its superclass method and then
 * writes a command. The command's first parameter is the project identifier, followed by chain or
 * device identifiers and the new state. On the receiving side, each anonymous SyncCommand looks up
 * the project, chain and device by those identifiers and does nothing when a lookup yields null.
 * getSyncCommands hands the five command objects to the code that dispatches incoming commands by
 * name.
 */
package org.branero.ui.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceChain;
import org.branero.model.AudioDeviceValue;
import org.branero.model.AudioProject;
import org.branero.model.BinaryDataset;
import org.branero.model.ChainableAudioDevice;
import org.branero.model.ObjectStore;

/**
 * Sends the changes of the project's devices and device chains to the peer and
 * applies the peer's.
 * 
 * The command <code>devadd</code> carries an added device as hex string,
 * <code>devrem</code> and <code>devmove</code> remove and move a device within
 * its chain, <code>devenab</code> carries the enabled state of a device and
 * <code>devval</code> the names and values of all values of a device. A
 * changed binary dataset, such as a new recording, is queued for the peer,
 * followed by the project that refers to it.
 */
class AudioDeviceSyncObserver extends SyncAudioProjectModificationObserver {

	public AudioDeviceSyncObserver(AudioProject audioProject, CommandSyncSocket commandSyncSocket) {
		super(audioProject, commandSyncSocket);
	}

	@Override
	public void audioDeviceAdded(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
		super.audioDeviceAdded(audioDevice, audioDeviceChain);
		// The checked IOException can only come from serializing the device to hex, because the
		// other printCommand calls need no try. It goes to the socket's exception listeners
		// instead of escaping the listener call.
		try {
			commandSyncSocket.printCommand(addDevice, getAudioProject().getIdentifier(),
					audioDeviceChain.getIdentifier(), ObjectStore.toHex(audioDevice));
		} catch (IOException e) {
			commandSyncSocket.fireSyncSocketExceptionOccured(e);
		}
	}

	@Override
	public void audioDeviceRemoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
		super.audioDeviceRemoved(audioDevice, audioDeviceChain);
		commandSyncSocket.printCommand(removeDevice, getAudioProject().getIdentifier(),
				audioDeviceChain.getIdentifier(), audioDevice.getIdentifier());
	}

	@Override
	public void audioDeviceMoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain, boolean increment) {
		super.audioDeviceMoved(audioDevice, audioDeviceChain, increment);
		// The boolean travels as "true" or "false", which devmove parses back to choose between
		// incrementing and decrementing the position.
		commandSyncSocket.printCommand(moveDevice, getAudioProject().getIdentifier(), audioDeviceChain.getIdentifier(),
				audioDevice.getIdentifier(), String.valueOf(increment));
	}

	@Override
	public void audioDeviceEnabledChanged(ChainableAudioDevice chainableAudioDevice, boolean oldValue,
			boolean newValue) {
		super.audioDeviceEnabledChanged(chainableAudioDevice, oldValue, newValue);
		commandSyncSocket.printCommand(enableDevice, getAudioProject().getIdentifier(),
				chainableAudioDevice.getIdentifier(), String.valueOf(newValue));
	}

	@Override
	public void persistableAudioDevicePropertyChanged(AudioDevice audioDevice) {
		super.persistableAudioDevicePropertyChanged(audioDevice);
		// Parameters are laid out as project id, device id, then one name and value pair per
		// device value, so a device with three values yields eight strings.
		List<String> parameters = new ArrayList<String>();
		parameters.add(getAudioProject().getIdentifier());
		parameters.add(audioDevice.getIdentifier());
		for (AudioDeviceValue audioDeviceValue : audioDevice.getAudioDeviceValues()) {
			parameters.add(audioDeviceValue.getName());
			parameters.add(audioDeviceValue.getValueAsString());
		}
		commandSyncSocket.printCommand(deviceValues, parameters.toArray(new String[0]));
	}

	@Override
	public void binaryChanged(BinaryDataset binaryDataset) {
		super.binaryChanged(binaryDataset);
		queueBinaryDataset(binaryDataset);
	}

	/**
	 * @return the chain given by the first two parameters, or
	 *         <code>null</code>.
	 */
	private AudioDeviceChain findAudioDeviceChain(String... parameters) {
		// Expects at least two parameters: project identifier, then chain identifier. A project
		// that is not open here yields null without a chain lookup. Otherwise the chain lookup
		// result, null included, passes through requestIfMissing.
		AudioProject audioProject = commandSyncSocket.findAudioProjectByIdentifier(parameters[0]);
		return audioProject == null ? null
				: requestIfMissing(audioProject.findAudioDeviceChainByIdentifier(parameters[1]), parameters[0]);
	}

	private final SyncCommand addDevice = new SyncCommand("devadd") {
		protected void execute(String... parameters) throws SyncSocketException {
			// Parameters: project id, chain id, hex-encoded device.
			AudioDeviceChain audioDeviceChain = findAudioDeviceChain(parameters);
			if (audioDeviceChain != null) {
				try {
					// A payload that does not decode, or decodes to something other than a
					// ChainableAudioDevice, throws here. It is reported through the catch below
					// and the chain is left unchanged.
					ChainableAudioDevice audioDevice = (ChainableAudioDevice) ObjectStore.fromHex(parameters[2]);
					// the device may have come with the project already
					if (commandSyncSocket.findAudioProjectByIdentifier(parameters[0])
							.findAudioDeviceByIdentifier(audioDevice.getIdentifier()) == null) {
						audioDeviceChain.addAudioDevice(audioDevice);
					}
				} catch (Exception e) {
					commandSyncSocket.fireSyncSocketExceptionOccured(e);
				}
			}
		}
	};

	private final SyncCommand removeDevice = new SyncCommand("devrem") {
		protected void execute(String... parameters) throws SyncSocketException {
			AudioDeviceChain audioDeviceChain = findAudioDeviceChain(parameters);
			// The device is searched only within the named chain, so a device id from another
			// chain of the same project is not found.
			ChainableAudioDevice audioDevice = audioDeviceChain == null ? null
					: requestIfMissing(audioDeviceChain.findChainableAudioDeviceByIdentifier(parameters[2]), parameters[0]);
			if (audioDevice != null) {
				audioDeviceChain.removeAudioDevice(audioDevice);
			}
		}
	};

	private final SyncCommand moveDevice = new SyncCommand("devmove") {
		protected void execute(String... parameters) throws SyncSocketException {
			AudioDeviceChain audioDeviceChain = findAudioDeviceChain(parameters);
			ChainableAudioDevice audioDevice = audioDeviceChain == null ? null
					: requestIfMissing(audioDeviceChain.findChainableAudioDeviceByIdentifier(parameters[2]), parameters[0]);
			if (audioDevice != null) {
				// parseBoolean is true only for "true" in any case; any other text decrements the
				// position index.
				if (Boolean.parseBoolean(parameters[3])) {
					audioDeviceChain.incrementAudioDevicePositionIndex(audioDevice);
				} else {
					audioDeviceChain.decrementAudioDevicePositionIndex(audioDevice);
				}
			}
		}
	};

	private final SyncCommand enableDevice = new SyncCommand("devenab") {
		protected void execute(String... parameters) throws SyncSocketException {
			// devenab carries no chain. Its parameters are project id, device id and the enabled
			// flag, and the device is searched across the whole project.
			AudioProject audioProject = commandSyncSocket.findAudioProjectByIdentifier(parameters[0]);
			ChainableAudioDevice audioDevice = audioProject == null ? null
					: requestIfMissing(audioProject.findChainableAudioDeviceByIdentifier(parameters[1]), parameters[0]);
			if (audioDevice != null) {
				audioDevice.setEnabled(Boolean.parseBoolean(parameters[2]));
			}
		}
	};

	private final SyncCommand deviceValues = new SyncCommand("devval") {
		protected void execute(String... parameters) throws SyncSocketException {
			AudioProject audioProject = commandSyncSocket.findAudioProjectByIdentifier(parameters[0]);
			AudioDevice audioDevice = audioProject == null ? null
					: requestIfMissing(audioProject.findAudioDeviceByIdentifier(parameters[1]), parameters[0]);
			if (audioDevice != null) {
				// Walks the name/value pairs from index 2, and an unpaired trailing name is
				// skipped. With seven parameters, the pairs at 2,3 and 4,5 are applied and index 6
				// is ignored.
				for (int i = 2; i + 1 < parameters.length; i += 2) {
					// Names are matched exactly. A name the device lacks changes nothing, and
					// every value sharing the name receives the string.
					for (AudioDeviceValue audioDeviceValue : audioDevice.getAudioDeviceValues()) {
						if (audioDeviceValue.getName().equals(parameters[i])) {
							audioDeviceValue.setValueAsString(parameters[i + 1]);
						}
					}
				}
			}
		}
	};

	public Collection<SyncCommand> getSyncCommands() {
		// The LinkedHashSet keeps registration order, and the five commands are distinct objects,
		// so none is dropped.
		Collection<SyncCommand> ret = new LinkedHashSet<SyncCommand>();
		ret.add(addDevice);
		ret.add(removeDevice);
		ret.add(moveDevice);
		ret.add(enableDevice);
		ret.add(deviceValues);
		return ret;
	}
}
