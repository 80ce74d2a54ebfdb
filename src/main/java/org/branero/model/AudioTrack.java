/*
 * Models one track of an audio project: a name, a description, hidden and enabled flags, a
 * replaceable source device and two device chains (playback and capture), and it notifies
 * registered listeners of each change. The setters for name, description, enabled state and source
 * device record a wall-clock change time when the value really changes. synchronizeBy compares
 * these times with those of another track that has the same identifier to decide which values to
 * take, so the timestamps are what let two copies of a track merge. The recording selection and
 * the listener set are transient, so a deserialized track starts unselected and with no listeners.
 */
package org.branero.model;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.branero.io.AudioIOException;

public class AudioTrack implements Serializable, BinaryDatasetProvider {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Millisecond time of the last effective name change, 0 until then; synchronizeBy compares it
	 * with the other track's value.
	 */
	private long nameChangeTime;

	private String description;
	private long descriptionChangeTime;

	private SourceAudioDevice sourceAudioDevice;
	/**
	 * Stamped whenever the source device is replaced, including replacement by null.
	 */
	private long sourceAudioDeviceReplaceTime;

	private AudioDeviceChain playbackAudioDeviceChain;
	private AudioDeviceChain captureAudioDeviceChain;

	private AudioProject audioProject;

	private boolean hidden;

	/**
	 * A new track starts enabled; setEnabled also pushes the flag into both chains.
	 */
	private boolean enabled = true;
	private long enabledChangeTime;

	/**
	 * synchronizeBy only merges tracks whose identifiers are equal, so copies meant to merge must
	 * share this value, for example through setIdentifier.
	 */
	private String identifier = IdentifierGenerator.generateIdentifier();

	private transient boolean selectedForRecording;

	/**
	 * Created lazily by addAudioTrackChangeListener and null until then (and after
	 * deserialization), which is why every fire method checks for null; the LinkedHashSet keeps
	 * registration order and ignores a listener added twice.
	 */
	private transient Collection<AudioTrackListener> audioTrackChangeListeners;

	/**
	 * Leaves the chains and the project null; setAudioProject checks the chains for null so it can
	 * handle instances built this way.
	 */
	@Deprecated
	AudioTrack() {}

	/**
	 * Hands the new track to project.addAudioTrack but does not itself assign audioProject;
	 * setAudioProject is the method that stores it.
	 */
	public AudioTrack(AudioProject project) {
		playbackAudioDeviceChain = new AudioDeviceChain(project);
		captureAudioDeviceChain = new AudioDeviceChain(project);
		project.addAudioTrack(this);
	}

	/**
	 * Releases the source device and empties both chains, but neither removes the track from its
	 * project nor notifies listeners; the listeners are dropped afterwards without any event.
	 */
	public void delete() {
		if (sourceAudioDevice != null) {
			sourceAudioDevice.destroy();
		}
		playbackAudioDeviceChain.removeAllAudioDevices();
		captureAudioDeviceChain.removeAllAudioDevices();
		if (audioTrackChangeListeners != null) {
			audioTrackChangeListeners.clear();
		}
	}

	/**
	 * Clears the flag on every track of the project, this one included, before setting it here, so
	 * only one track ends up selected through this path. If this track was already selected, its
	 * listeners receive false and then true. Requires audioProject to be set.
	 */
	public void selectForRecording() throws IOException, AudioIOException {
		for (AudioTrack otherTrack : audioProject.getAudioTracks()) {
			otherTrack.setSelectedForRecording(false);
		}
		setSelectedForRecording(true);
	}

	public void unselectForRecording() throws IOException, AudioIOException {
		setSelectedForRecording(false);
	}

	public boolean isSelectedForRecording() {
		return selectedForRecording;
	}

	/**
	 * The field is updated before listeners run, so an exception thrown by a listener reaches the
	 * caller with the new value already in place.
	 */
	private void setSelectedForRecording(boolean selectedForRecording) throws IOException, AudioIOException {
		boolean oldValue = this.selectedForRecording;
		this.selectedForRecording = selectedForRecording;
		if (oldValue != selectedForRecording) {
			fireSelectedForRecordingChanged(oldValue, selectedForRecording);
		}
	}

	private void fireSelectedForRecordingChanged(boolean oldValue, boolean newValue) throws IOException, AudioIOException {
		if (audioTrackChangeListeners != null) {
			// Listeners are called on a copy so that one can add or remove listeners during
			// notification without a ConcurrentModificationException; every fire method does the
			// same.
			for (AudioTrackListener listener : new LinkedHashSet<AudioTrackListener>(audioTrackChangeListeners)) {
				listener.audioTrackSelectedForRecordingChanged(this, oldValue, newValue);
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The field is assigned in every case, but the change time and the event happen only when
	 * AudioProject.notEqual reports a difference.
	 */
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		if (AudioProject.notEqual(oldName, name)) {
			nameChangeTime = System.currentTimeMillis();
			fireNameChanged(oldName, name);
		}
	}

	private void fireNameChanged(String oldValue, String newValue) {
		if (audioTrackChangeListeners != null) {
			for (AudioTrackListener listener : new LinkedHashSet<AudioTrackListener>(audioTrackChangeListeners)) {
				listener.audioTrackNameChanged(this, oldValue, newValue);
			}
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		String oldDescription = this.description;
		this.description = description;
		if (AudioProject.notEqual(oldDescription, description)) {
			descriptionChangeTime = System.currentTimeMillis();
			fireDescriptionChanged(oldDescription, description);
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Records no change time, so synchronizeBy never merges the hidden flag.
	 */
	public void setHidden(boolean hidden) {
		boolean oldValue = this.hidden;
		if (oldValue != hidden) {
			this.hidden = hidden;
			fireHiddenChanged(oldValue, hidden);
		}
	}

	private void fireHiddenChanged(boolean oldValue, boolean newValue) {
		if (audioTrackChangeListeners != null) {
			for (AudioTrackListener listener : new LinkedHashSet<AudioTrackListener>(audioTrackChangeListeners)) {
				listener.audioTrackHiddenChanged(this, oldValue, newValue);
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		boolean oldValue = this.enabled;
		// The chains receive the flag even when it has not changed, which keeps them in step with
		// the track.
		playbackAudioDeviceChain.setEnabled(enabled);
		captureAudioDeviceChain.setEnabled(enabled);
		if (oldValue != enabled) {
			this.enabled = enabled;
			enabledChangeTime = System.currentTimeMillis();
			// The project is told to recompute its frame length before listeners hear of the
			// change.
			audioProject.changeFrameLength();
			fireEnabledChanged(oldValue, enabled);
		}
	}

	private void fireEnabledChanged(boolean oldValue, boolean newValue) {
		if (audioTrackChangeListeners != null) {
			for (AudioTrackListener listener : new LinkedHashSet<AudioTrackListener>(audioTrackChangeListeners)) {
				listener.audioTrackEnabledChanged(this, oldValue, newValue);
			}
		}
	}

	private void fireDescriptionChanged(String oldValue, String newValue) {
		if (audioTrackChangeListeners != null) {
			for (AudioTrackListener listener : new LinkedHashSet<AudioTrackListener>(audioTrackChangeListeners)) {
				listener.audioTrackDescriptionChanged(this, oldValue, newValue);
			}
		}
	}

	public SourceAudioDevice getSourceAudioDevice() {
		return sourceAudioDevice;
	}

	public void setSourceAudioDevice(SourceAudioDevice sourceAudioDevice) {
		SourceAudioDevice oldDevice = this.sourceAudioDevice;
		// If the same device is passed again, nothing happens: it is neither destroyed nor
		// initialized a second time.
		boolean differentInstance = AudioProject.notEqual(oldDevice, sourceAudioDevice);
		if (differentInstance) {
			if (oldDevice != null) {
				// The old device is destroyed before the new one is initialized, and listeners
				// receive both afterwards; passing null just detaches and destroys the current
				// device.
				oldDevice.destroy();
			}
			this.sourceAudioDevice = sourceAudioDevice;
			sourceAudioDeviceReplaceTime = System.currentTimeMillis();
			if (sourceAudioDevice != null) {
				sourceAudioDevice.initialize(audioProject);
			}
			fireSourceAudioDeviceChanged(oldDevice, sourceAudioDevice);
		}
	}

	private void fireSourceAudioDeviceChanged(SourceAudioDevice oldValue, SourceAudioDevice newValue) {
		if (audioTrackChangeListeners != null) {
			for (AudioTrackListener listener : new LinkedHashSet<AudioTrackListener>(audioTrackChangeListeners)) {
				listener.audioTrackSourceAudioDeviceChanged(this, oldValue, newValue);
			}
		}
	}

	public void addAudioTrackChangeListener(AudioTrackListener listener) {
		if (audioTrackChangeListeners == null) {
			audioTrackChangeListeners = new LinkedHashSet<AudioTrackListener>();
		}
		audioTrackChangeListeners.add(listener);
	}

	public void removeAudioTrackChangeListener(AudioTrackListener listener) {
		if (audioTrackChangeListeners == null) {
			return;
		}
		audioTrackChangeListeners.remove(listener);
	}

	/* package */ void setAudioProject(AudioProject project) {
		// A null project only clears the field and leaves the chains and the device as they are;
		// otherwise both chains are re-pointed and the source device is initialized again with the
		// project.
		this.audioProject = project;
		if (audioProject != null) {
			if (playbackAudioDeviceChain != null) {
				playbackAudioDeviceChain.setAudioProject(audioProject);
			}
			if (captureAudioDeviceChain != null) {
				captureAudioDeviceChain.setAudioProject(audioProject);
			}
			if (sourceAudioDevice != null) {
				sourceAudioDevice.initialize(audioProject);
			}
		}
	}

	@Override
	public String toString() {
		return  getClass().getSimpleName() + " " + name;
	}

	public AudioDeviceChain getPlaybackAudioDeviceChain() {
		return playbackAudioDeviceChain;
	}

	public AudioDeviceChain getCaptureAudioDeviceChain() {
		return captureAudioDeviceChain;
	}

	public AudioProject getAudioProject() {
		return audioProject;
	}

	public void toggleSelectForRecording() throws IOException, AudioIOException {
		// Does nothing unless a source device is present and reports itself recordable.
		if (hasRecordableSourceAudioDevice()) {
			if (isSelectedForRecording()) {
				unselectForRecording();
			} else {
				selectForRecording();
			}
		}
	}

	private boolean hasRecordableSourceAudioDevice() {
		SourceAudioDevice sourceAudioDevice = getSourceAudioDevice();
		return sourceAudioDevice != null && sourceAudioDevice.isRecordable();
	}

	/**
	 * Returns the 1-based position of this track in the project's track order, so the third track
	 * yields 3 and a track missing from the collection yields 0 (indexOf gives -1).
	 */
	public int getNumber() {
		List<AudioTrack> list = new ArrayList<AudioTrack>(getAudioProject().getAudioTracks());
		return list.indexOf(this) + 1;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Searches the playback chain, then the capture chain, then the source device, and returns
	 * null if none has the identifier.
	 */
	public AudioDevice findAudioDeviceByIdentifier(String identifier) {
		AudioDevice audioDevice = findChainableAudioDeviceByIdentifier(identifier);
		if (audioDevice != null) {
			return audioDevice;
		}
		SourceAudioDevice sourceAudioDevice = getSourceAudioDevice();
		if (sourceAudioDevice != null && sourceAudioDevice.getIdentifier().equals(identifier)) {
			return sourceAudioDevice;
		}
		return null;
	}

	public ChainableAudioDevice findChainableAudioDeviceByIdentifier(String identifier) {
		ChainableAudioDevice audioDevice = getPlaybackAudioDeviceChain().findChainableAudioDeviceByIdentifier(identifier);
		if (audioDevice != null) {
			return audioDevice;
		}
		audioDevice = getCaptureAudioDeviceChain().findChainableAudioDeviceByIdentifier(identifier);
		if (audioDevice != null) {
			return audioDevice;
		}
		return null;
	}

	public AudioDeviceChain findAudioDeviceChainByIdentifier(String identifier) {
		if (playbackAudioDeviceChain.getIdentifier().equals(identifier)) {
			return playbackAudioDeviceChain;
		}
		if (captureAudioDeviceChain.getIdentifier().equals(identifier)) {
			return captureAudioDeviceChain;
		}
		return null;
	}

	@Override
	public void synchronizeBy(Synchronizable source) throws InstantiationException, IllegalAccessException {
		// A source that is not an AudioTrack, or that carries a different identifier, is ignored.
		if (source instanceof AudioTrack && source.getIdentifier().equals(getIdentifier())) {
			AudioTrack sourceTrack = (AudioTrack) source;
			// Each setter stamps the current time, so the source's time is copied back afterwards;
			// otherwise the local copy would look newer than the change it received. Example: with
			// source time 5000 and local time 3000, setName stamps now and is then reset to 5000.
			if (AudioProject.greaterOrBothZero(sourceTrack.nameChangeTime, nameChangeTime)) {
				setName(sourceTrack.getName());
				nameChangeTime = sourceTrack.nameChangeTime;
			}
			if (AudioProject.greaterOrBothZero(sourceTrack.descriptionChangeTime, descriptionChangeTime)) {
				setDescription(sourceTrack.getDescription());
				descriptionChangeTime = sourceTrack.descriptionChangeTime;
			}
			if (AudioProject.greaterOrBothZero(sourceTrack.enabledChangeTime, enabledChangeTime)) {
				setEnabled(sourceTrack.isEnabled());
				enabledChangeTime = sourceTrack.enabledChangeTime;
			}

			SourceAudioDevice sourceTrackSourceAudioDevice = sourceTrack.getSourceAudioDevice();
			if (sourceTrackSourceAudioDevice == null) {
				// When the source track has no device and its replace time wins, the local device
				// is removed and the source's replace time is adopted.
				if (AudioProject.greaterOrBothZero(sourceTrack.sourceAudioDeviceReplaceTime, sourceAudioDeviceReplaceTime)) {
					setSourceAudioDevice(null);
					sourceAudioDeviceReplaceTime = sourceTrack.sourceAudioDeviceReplaceTime;
				}
			} else {
				SourceAudioDevice sourceAudioDevice = getSourceAudioDevice();
				if (AudioProject.greaterOrBothZero(sourceTrack.sourceAudioDeviceReplaceTime, sourceAudioDeviceReplaceTime)) {
					String sourceTrackSourceDeviceIdentifier = sourceTrackSourceAudioDevice.getIdentifier();
					// A new device is built only when the local one is missing or has a different
					// identifier; a device with the same identifier is kept and only synchronized
					// below.
					if (sourceAudioDevice == null || !sourceAudioDevice.getIdentifier().equals(sourceTrackSourceDeviceIdentifier)) {
						if (sourceTrackSourceAudioDevice instanceof Copyable) {
							sourceAudioDevice = (SourceAudioDevice) ((Copyable)sourceTrackSourceAudioDevice).copy();
						} else {
							// Needs an accessible no-argument constructor; a failure surfaces as
							// the InstantiationException or IllegalAccessException that this
							// method declares.
							sourceAudioDevice = sourceTrackSourceAudioDevice.getClass().newInstance();
						}
						sourceAudioDevice.setIdentifier(sourceTrackSourceDeviceIdentifier);
						sourceAudioDevice.getUserInterfaceContext().setHidden(sourceTrackSourceAudioDevice.getUserInterfaceContext().isHidden());
						setSourceAudioDevice(sourceAudioDevice);
						sourceAudioDeviceReplaceTime = sourceTrack.sourceAudioDeviceReplaceTime;
					}
				}
				// Runs whether or not a replacement happened, so an existing matching device still
				// takes on the source device's state even when the local replace time is newer.
				if (sourceAudioDevice != null) {
					sourceAudioDevice.synchronizeBy(sourceTrackSourceAudioDevice);
				}
			}

			// The chains are always synchronized, with no timestamp check at this level.
			playbackAudioDeviceChain.synchronizeBy(sourceTrack.playbackAudioDeviceChain);
			captureAudioDeviceChain.synchronizeBy(sourceTrack.captureAudioDeviceChain);
		}
	}

	@Override
	public Collection<BinaryDataset> getAllBinaryDatasets() {
		// A HashSet union, so a dataset reachable from more than one place appears once; the
		// source device contributes only if it is a BinaryDatasetProvider.
		Collection<BinaryDataset> ret = new HashSet<BinaryDataset>();
		ret.addAll(playbackAudioDeviceChain.getAllBinaryDatasets());
		ret.addAll(captureAudioDeviceChain.getAllBinaryDatasets());
		if (sourceAudioDevice instanceof BinaryDatasetProvider) {
			ret.addAll(((BinaryDatasetProvider)sourceAudioDevice).getAllBinaryDatasets());
		}
		return ret;
	}

	/* package */ Monitorable findMonitor(AudioDevice device) {
		// The comparison is by identity. The source device's monitor is taken from the playback
		// chain first, then from the capture chain; any other device is looked up in the same
		// chain order.
		if (device == sourceAudioDevice) {
			Monitorable sourceMonitor = playbackAudioDeviceChain.getSourceMonitor();
			if (sourceMonitor != null) {
				return sourceMonitor;
			}
			sourceMonitor = captureAudioDeviceChain.getSourceMonitor();
			if (sourceMonitor != null) {
				return sourceMonitor;
			}
			return null;
		}
		Monitorable monitor = playbackAudioDeviceChain.findMonitor(device);
		if (monitor != null) {
			return monitor;
		}
		return captureAudioDeviceChain.findMonitor(device);
	}

}
