package org.branero.model;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.branero.io.AudioDataReader;
import org.branero.io.DelegatingAudioDataReader;
import org.branero.io.FrameObserver;

/**
 * An ordered chain of chainable audio devices: the playback or capture chain of a track, or the
 * master chain of a project. The reader chain it builds leaves out disabled devices and puts a
 * monitor behind the source and behind each device, so the output of each can be listened to.
 */
public class AudioDeviceChain implements Serializable, BinaryDatasetProvider {

	private static final long serialVersionUID = 1L;

	private String identifier = IdentifierGenerator.generateIdentifier();
	private Collection<ChainableAudioDevice> audioDevices = new ArrayList<ChainableAudioDevice>();
	/**
	 * Not transient: the master chain is not given its project again after loading.
	 */
	private AudioProject audioProject;
	/**
	 * Follows the enabled flag of the track. It is persisted, because the track restores its own
	 * flag without calling setEnabled.
	 */
	private boolean enabled = true;

	private transient Collection<AudioDeviceChainListener> audioDeviceChainListeners;
	private transient Map<AudioDevice, Monitorable> monitors;
	private transient Monitorable sourceMonitor;

	@Deprecated
	AudioDeviceChain() {}

	public AudioDeviceChain(AudioProject audioProject) {
		this.audioProject = audioProject;
	}

	/**
	 * Swaps an element with its neighbour, keeping the collection's instance.
	 *
	 * @param increment True to move the element towards the end.
	 * @return False if the element is not in the collection or already at that end.
	 */
	public static <T> boolean movePositionIndex(T element, Collection<T> collection, boolean increment) {
		List<T> list = new ArrayList<T>(collection);
		int index = list.indexOf(element);
		int otherIndex = increment ? index + 1 : index - 1;
		if (index < 0 || otherIndex < 0 || otherIndex >= list.size()) {
			return false;
		}
		Collections.swap(list, index, otherIndex);
		collection.clear();
		collection.addAll(list);
		return true;
	}

	/**
	 * @return A read-only view of the devices in chain order.
	 */
	public Collection<ChainableAudioDevice> getAudioDevices() {
		return Collections.unmodifiableCollection(audioDevices);
	}

	/**
	 * @return A copy of the devices, last device first.
	 */
	public Collection<ChainableAudioDevice> getReversedAudioDevices() {
		List<ChainableAudioDevice> ret = new ArrayList<ChainableAudioDevice>(audioDevices);
		Collections.reverse(ret);
		return ret;
	}

	/**
	 * Appends the device and binds it to the chain's project.
	 */
	public void addAudioDevice(ChainableAudioDevice audioDevice) {
		audioDevices.add(audioDevice);
		audioDevice.initialize(audioProject);
		fireAudioDeviceAdded(audioDevice);
	}

	/**
	 * Removes the device and destroys it once the listeners have been told.
	 */
	public void removeAudioDevice(ChainableAudioDevice audioDevice) {
		if (audioDevices.remove(audioDevice)) {
			fireAudioDeviceRemoved(audioDevice);
			audioDevice.destroy();
		}
	}

	public void removeAllAudioDevices() {
		for (ChainableAudioDevice audioDevice : new ArrayList<ChainableAudioDevice>(audioDevices)) {
			removeAudioDevice(audioDevice);
		}
	}

	public void incrementAudioDevicePositionIndex(ChainableAudioDevice audioDevice) {
		moveAudioDevicePosition(audioDevice, true);
	}

	public void decrementAudioDevicePositionIndex(ChainableAudioDevice audioDevice) {
		moveAudioDevicePosition(audioDevice, false);
	}

	private void moveAudioDevicePosition(ChainableAudioDevice audioDevice, boolean increment) {
		if (movePositionIndex(audioDevice, audioDevices, increment)) {
			fireAudioDeviceMoved(audioDevice, increment);
		}
	}

	public ChainableAudioDevice findChainableAudioDeviceByIdentifier(String identifier) {
		for (ChainableAudioDevice audioDevice : audioDevices) {
			if (audioDevice.getIdentifier().equals(identifier)) {
				return audioDevice;
			}
		}
		return null;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Creates the devices of the source chain that this chain lacks, with their identifiers, and
	 * synchronizes every device with its source copy. Devices the source lacks are kept.
	 */
	@Override
	public void synchronizeBy(Synchronizable source) throws InstantiationException, IllegalAccessException {
		if (source instanceof AudioDeviceChain && source.getIdentifier().equals(getIdentifier())) {
			for (ChainableAudioDevice sourceAudioDevice : ((AudioDeviceChain) source).getAudioDevices()) {
				String sourceIdentifier = sourceAudioDevice.getIdentifier();
				ChainableAudioDevice audioDevice = findChainableAudioDeviceByIdentifier(sourceIdentifier);
				if (audioDevice == null) {
					if (sourceAudioDevice instanceof Copyable) {
						audioDevice = (ChainableAudioDevice) ((Copyable) sourceAudioDevice).copy();
					} else {
						audioDevice = sourceAudioDevice.getClass().newInstance();
					}
					audioDevice.setIdentifier(sourceIdentifier);
					audioDevice.setEnabled(sourceAudioDevice.isEnabled());
					audioDevice.getUserInterfaceContext().setHidden(sourceAudioDevice.getUserInterfaceContext().isHidden());
					addAudioDevice(audioDevice);
				}
				audioDevice.synchronizeBy(sourceAudioDevice);
			}
		}
	}

	@Override
	public Collection<BinaryDataset> getAllBinaryDatasets() {
		Collection<BinaryDataset> ret = new HashSet<BinaryDataset>();
		for (ChainableAudioDevice audioDevice : audioDevices) {
			if (audioDevice instanceof BinaryDatasetProvider) {
				ret.addAll(((BinaryDatasetProvider) audioDevice).getAllBinaryDatasets());
			}
		}
		return ret;
	}

	/**
	 * @return The monitor behind the source of the reader chain built last, or null.
	 */
	/* package */ Monitorable getSourceMonitor() {
		return sourceMonitor;
	}

	/**
	 * @return The monitor behind the device in the reader chain built last, or null.
	 */
	/* package */ Monitorable findMonitor(AudioDevice audioDevice) {
		if (monitors == null) {
			return null;
		}
		return monitors.get(audioDevice);
	}

	/* package */ void setAudioProject(AudioProject audioProject) {
		this.audioProject = audioProject;
		for (ChainableAudioDevice audioDevice : audioDevices) {
			audioDevice.initialize(audioProject);
		}
	}

	/**
	 * While disabled, the reader chains of this chain deliver silence.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void addAudioDeviceChainListener(AudioDeviceChainListener listener) {
		if (audioDeviceChainListeners == null) {
			audioDeviceChainListeners = new LinkedHashSet<AudioDeviceChainListener>();
		}
		audioDeviceChainListeners.add(listener);
	}

	public void removeAudioDeviceChainListener(AudioDeviceChainListener listener) {
		if (audioDeviceChainListeners == null) {
			return;
		}
		audioDeviceChainListeners.remove(listener);
	}

	private void fireAudioDeviceAdded(AudioDevice audioDevice) {
		if (audioDeviceChainListeners != null) {
			for (AudioDeviceChainListener listener : new LinkedHashSet<AudioDeviceChainListener>(audioDeviceChainListeners)) {
				listener.audioDeviceAdded(audioDevice, this);
			}
		}
	}

	private void fireAudioDeviceRemoved(AudioDevice audioDevice) {
		if (audioDeviceChainListeners != null) {
			for (AudioDeviceChainListener listener : new LinkedHashSet<AudioDeviceChainListener>(audioDeviceChainListeners)) {
				listener.audioDeviceRemoved(audioDevice, this);
			}
		}
	}

	private void fireAudioDeviceMoved(AudioDevice audioDevice, boolean increment) {
		if (audioDeviceChainListeners != null) {
			for (AudioDeviceChainListener listener : new LinkedHashSet<AudioDeviceChainListener>(audioDeviceChainListeners)) {
				listener.audioDeviceMoved(audioDevice, this, increment);
			}
		}
	}

	/**
	 * Builds a reader chain from the source through the enabled devices in chain order.
	 *
	 * @param frameObserver May be null.
	 */
	public AudioDataReader createAudioDataReaderChain(AudioDataReader source, float frameRate, int sampleSizeInBits, FrameObserver frameObserver) {
		return createAudioDataReaderChain(audioDevices, source, frameRate, sampleSizeInBits, frameObserver);
	}

	/**
	 * Like createAudioDataReaderChain, but the audio passes the devices from the last to the first.
	 */
	public AudioDataReader createReversedAudioDataReaderChain(AudioDataReader source, float frameRate, int sampleSizeInBits, FrameObserver frameObserver) {
		return createAudioDataReaderChain(getReversedAudioDevices(), source, frameRate, sampleSizeInBits, frameObserver);
	}

	/**
	 * The monitors of the new chain replace those of the chain built before.
	 */
	private AudioDataReader createAudioDataReaderChain(Collection<ChainableAudioDevice> orderedAudioDevices, AudioDataReader source, float frameRate, int sampleSizeInBits, FrameObserver frameObserver) {
		Map<AudioDevice, Monitorable> newMonitors = new HashMap<AudioDevice, Monitorable>();
		PerformanceMonitor monitor = new PerformanceMonitor(source);
		sourceMonitor = monitor;
		for (ChainableAudioDevice audioDevice : orderedAudioDevices) {
			if (!audioDevice.isEnabled()) {
				continue;
			}
			monitor = new PerformanceMonitor(audioDevice.createAudioDataReaderChainLink(monitor, frameRate, sampleSizeInBits, frameObserver));
			newMonitors.put(audioDevice, monitor);
		}
		monitors = newMonitors;
		return new DelegatingAudioDataReader(monitor) {
			@Override
			public int read(int[] data) throws IOException {
				int len = super.read(data);
				// A disabled track is switched off but keeps its place in the mix.
				if (!enabled && len > 0) {
					Arrays.fill(data, 0, len, 0);
				}
				return len;
			}
		};
	}
}
