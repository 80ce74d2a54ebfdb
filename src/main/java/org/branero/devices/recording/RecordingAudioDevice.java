/*
 * Keeps an ordered set of audio file sequences for a recorder and plays back from whichever
 * sequence is active. New files go into a fresh sequence or into the active one, depending on the
 * creation policy. Deletion marks a sequence, records its identifier and drops it from the backing
 * set; readers go through getAudioFileSequences, which filters out marked entries. Each structural
 * change fires listener events and calls changeFrameLength on the project. synchronizeBy merges
 * another device's state by identifier, using change times to decide which side wins and honouring
 * both devices' detached and deleted identifiers.
 */
package org.branero.devices.recording;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioIOException;
import org.branero.io.FrameObserver;
import org.branero.model.AbstractAudioDevice;
import org.branero.model.AudioChannels;
import org.branero.model.AudioProject;
import org.branero.model.BinaryDataset;
import org.branero.model.BinarySynchronizable;
import org.branero.model.Performable;
import org.branero.model.PerformanceListener;
import org.branero.model.SourceAudioDevice;
import org.branero.model.Synchronizable;
import org.branero.model.UserInterfaceContext;

public class RecordingAudioDevice extends AbstractAudioDevice implements
		SourceAudioDevice, BinarySynchronizable {

	/**
	 * Step size for nudging the audible file's offset; initialize converts it to frames.
	 */
	static final int FRAME_OFFSET_INCREMENT_IN_MILLIS = 10;

	static final String DEVICE_NAME = "Recorder";

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order matters: next/previous navigation and the latest-sequence fallback walk it.
	 * Entries marked deleted can still sit here, so most code reads through getAudioFileSequences
	 * instead.
	 */
	private Collection<AudioFileSequence> audioFileSequences = new LinkedHashSet<AudioFileSequence>();

	private AudioChannels audioChannels = AudioChannels.Mono;

	private AudioFileSequenceCreationPolicy sequenceCreationPolicy = AudioFileSequenceCreationPolicy.NewAudioFileSequence;

	/**
	 * Identifiers of sequences removed without being deleted, null until the first detach.
	 * synchronizeBy checks this set on both devices, so a detached sequence is neither re-adopted
	 * here nor kept once the source has detached it.
	 */
	private Collection<String> detachedAudioFileSequenceIdentifiers;

	/**
	 * Null until the first deletion; synchronizeBy checks it like the detached set.
	 */
	private Collection<String> deletedAudioFileSequenceIdentifiers;

	/**
	 * Wall-clock time of the last activation change, zero until one happens;
	 * syncSequenceActivation compares it with the source device's value.
	 */
	private long lastAudioFileSequenceActivationChangeTime;

	/**
	 * Transient, so it is null after deserialization until a listener is added; every fire method
	 * checks for null.
	 */
	private transient Collection<RecordingAudioDeviceListener> listeners;

	/**
	 * Transient and zero until initialize sets it; a zero step gives a new offset equal to the old
	 * one, so setFrameOffset does nothing.
	 */
	private transient int audioFileFrameOffsetIncrement;

	@Override
	public void initialize(AudioProject audioProject) {
		super.initialize(audioProject);
		// Every stored file is initialized against the same project as the device.
		for (AudioFileSequence seq : getAudioFileSequences()) {
			for (AudioFile file : seq.getAudioFiles()) {
				file.initialize(audioProject);
			}
		}
		// Multiplying before dividing keeps precision: 44100 * 10 / 1000 = 441 frames, whereas 10
		// / 1000 alone would be 0. At 22050 the result truncates to 220.
		audioFileFrameOffsetIncrement = audioProject.getFrameRate()
				* FRAME_OFFSET_INCREMENT_IN_MILLIS / 1000;
		audioProject
				.addAudioProjectLifecycleListener(new UnsavedAudioFileAttendant(
						this));
	}

	@Override
	public void destroy() {
		// Each sequence is marked, recorded and removed, with events, before the superclass
		// teardown runs.
		deleteAllAudioFileSequences();
		super.destroy();
	}

	@Override
	public AudioDataReader createAudioDataReader(float frameRate,
			int sampleSizeInBits, FrameObserver frameObserver)
			throws IOException {
		// Returns null when no sequence is active; the requested rate, sample size and observer
		// are not passed on.
		AudioFileSequence activeAudioFileSequence = getActiveAudioFileSequence();
		if (activeAudioFileSequence == null) {
			return null;
		}
		return activeAudioFileSequence.getAudioDataReader();
	}

	@Override
	protected UserInterfaceContext<RecordingAudioDevice> createUserInterfaceContext() {
		return new RecordingAudioDeviceUserInterfaceContext();
	}

	/**
	 * Unlike the name and File overloads, this path fires newAudioFileAdded and no binary change.
	 */
	AudioFileSequence addNewAudioFile(AudioFile newAudioFile) {
		AudioFileSequence ret = addAudioFile(newAudioFile);
		fireNewAudioFileAdded(newAudioFile);
		return ret;
	}

	/**
	 * The file is anchored at the project's current frame position, then reported as a changed
	 * binary after placement.
	 */
	AudioFileSequence addAudioFile(String audioFileName) {
		AudioFile audioFile = new AudioFile(audioProject, audioFileName,
				audioProject.getFramePosition());
		AudioFileSequence ret = addAudioFile(audioFile);
		fireBinaryChanged(audioFile);
		return ret;
	}

	AudioFileSequence addAudioFile(File file) {
		AudioFile audioFile = new AudioFile(audioProject, file,
				audioProject.getFramePosition());
		AudioFileSequence ret = addAudioFile(audioFile);
		fireBinaryChanged(audioFile);
		return ret;
	}

	/**
	 * SameAudioFileSequence appends to the active sequence, or creates one if none is active;
	 * every other policy value creates a fresh sequence. A freshly created sequence is not
	 * activated here.
	 */
	private AudioFileSequence addAudioFile(AudioFile audioFile) {
		switch (sequenceCreationPolicy) {
		case SameAudioFileSequence:
			AudioFileSequence activeSequence = getActiveAudioFileSequence();
			if (activeSequence == null) {
				activeSequence = new AudioFileSequence();
				activeSequence.addAudioFile(audioFile);
				addAudioFileSequence(activeSequence);
			} else {
				activeSequence.addAudioFile(audioFile);
				fireAudioFileSequenceUpdated(activeSequence);
			}
			return activeSequence;
		default:
			AudioFileSequence newSequence = new AudioFileSequence();
			newSequence.addAudioFile(audioFile);
			addAudioFileSequence(newSequence);
			return newSequence;
		}
	}

	/**
	 * Returns the first active sequence in insertion order among those not marked deleted, or
	 * null.
	 */
	AudioFileSequence getActiveAudioFileSequence() {
		for (AudioFileSequence audioFileSequence : getAudioFileSequences()) {
			if (audioFileSequence.isActive()) {
				return audioFileSequence;
			}
		}
		return null;
	}

	/**
	 * The time is stored first so synchronization sees this change. Every visible sequence is
	 * deactivated before the target is activated, so afterwards at most one visible sequence is
	 * active.
	 */
	void setActiveAudioFileSequence(AudioFileSequence audioFileSequence) {
		lastAudioFileSequenceActivationChangeTime = System
				.currentTimeMillis();
		for (AudioFileSequence otherAudioFileSequence : getAudioFileSequences()) {
			otherAudioFileSequence
					.setActive(false);
		}
		audioFileSequence.setActive(true);
		fireAudioFileSequenceActivated(audioFileSequence);
		firePerformanceRelevantAudioDevicePropertyChanged();
		notifyProjectForChanges();
	}

	/**
	 * Picks the sequence with the greatest latest timestamp; the strict comparison keeps the
	 * earlier one on ties, so timestamps 5, 9, 9 select the second sequence. If no timestamp is
	 * above zero, the last sequence in insertion order is used.
	 */
	void setLatestAudioFileSequenceActive() {
		Collection<AudioFileSequence> audioFileSequences = getAudioFileSequences();
		if (audioFileSequences.isEmpty()) {
			return;
		}
		long timestamp = 0;
		AudioFileSequence latestSequence = null;
		for (AudioFileSequence audioFileSequence : audioFileSequences) {
			long ts = audioFileSequence.getLatestTimestamp();
			if (ts > timestamp) {
				latestSequence = audioFileSequence;
				timestamp = ts;
			}
		}
		// no timestamps available: fall back to the last sequence
		if (latestSequence == null) {
			AudioFileSequence[] arr = audioFileSequences
					.toArray(new AudioFileSequence[0]);
			// The array cannot be empty here because of the early return above.
			latestSequence = arr[arr.length - 1];
		}
		setActiveAudioFileSequence(latestSequence);
	}

	/**
	 * A sequence that is already present is ignored, and events fire only on an actual insertion.
	 */
	void addAudioFileSequence(AudioFileSequence audioFileSequence) {
		if (!getAudioFileSequences().contains(audioFileSequence)) {
			audioFileSequences.add(audioFileSequence);
			fireAudioFileSequenceAdded(audioFileSequence);
			notifyProjectForChanges();
		}
	}

	void deleteAllAudioFileSequences() {
		// Iterates over a snapshot because each deletion removes from the backing set; the HashSet
		// copy does not keep insertion order, so deletions happen in no fixed order.
		for (AudioFileSequence audioFileSequence : new HashSet<AudioFileSequence>(
				getAudioFileSequences())) {
			deleteAudioFileSequence(audioFileSequence);
		}
	}

	void deleteActiveAudioFileSequence() {
		AudioFileSequence audioFileSequence = getActiveAudioFileSequence();
		if (audioFileSequence != null) {
			deleteAudioFileSequence(audioFileSequence);
		}
	}

	/**
	 * Matches by name, so every file with that name in any sequence is deleted.
	 */
	void deleteAudioFile(String name) {
		for (AudioFileSequence seq : getAudioFileSequences()) {
			for (AudioFile file : seq.getAudioFiles()) {
				String fileName = file.getName();
				if (fileName.equals(name)) {
					deleteAudioFile(file);
				}
			}
		}
	}

	/**
	 * Each match is removed from its sequence, marked deleted and reported.
	 */
	void deleteAudioFile(AudioFile audioFile) {
		for (AudioFileSequence seq : getAudioFileSequences()) {
			for (AudioFile file : seq.getAudioFiles()) {
				if (file.equals(audioFile)) {
					seq
							.removeAudioFile(file);
					file
							.markAsDeleted();
					fireAudioFileDeleted(file);
					firePerformanceRelevantAudioDevicePropertyChanged();
					notifyProjectForChanges();
					// A sequence left empty is deleted as well.
					if (seq.getAudioFiles().isEmpty()) {
						deleteAudioFileSequence(seq);
					}
				}
			}
		}
	}

	void deleteAudioFileSequences(Collection<AudioFileSequence> sequences) {
		for (AudioFileSequence audioFileSequence : sequences) {
			deleteAudioFileSequence(audioFileSequence);
		}
	}

	/**
	 * Unlike detaching, deletion marks the sequence, fires a deleted event and records the
	 * identifier in the deleted set; both end in removeAudioFileSequence.
	 */
	void deleteAudioFileSequence(AudioFileSequence audioFileSequence) {
		audioFileSequence
				.markAsDeleted();
		fireAudioFileSequenceDeleted(audioFileSequence);
		addDeletedAudioFileSequenceIdentifier(audioFileSequence
				.getIdentifier());
		removeAudioFileSequence(audioFileSequence);
	}

	void detachAudioFileSequence(AudioFileSequence audioFileSequence) {
		addDetachedAudioFileSequenceIdentifier(audioFileSequence
				.getIdentifier());
		removeAudioFileSequence(audioFileSequence);
	}

	/**
	 * Lazily creates the set; isDetached treats a null set as empty.
	 */
	private void addDetachedAudioFileSequenceIdentifier(
			String removedAudioFileSequenceIdentifier) {
		if (detachedAudioFileSequenceIdentifiers == null) {
			detachedAudioFileSequenceIdentifiers = new LinkedHashSet<String>();
		}
		detachedAudioFileSequenceIdentifiers
				.add(removedAudioFileSequenceIdentifier);
	}

	private boolean isDetached(AudioFileSequence audioFileSequence) {
		if (detachedAudioFileSequenceIdentifiers != null) {
			return detachedAudioFileSequenceIdentifiers
					.contains(audioFileSequence.getIdentifier());
		}
		return false;
	}

	private void addDeletedAudioFileSequenceIdentifier(
			String removedAudioFileSequenceIdentifier) {
		if (deletedAudioFileSequenceIdentifiers == null) {
			deletedAudioFileSequenceIdentifiers = new LinkedHashSet<String>();
		}
		deletedAudioFileSequenceIdentifiers
				.add(removedAudioFileSequenceIdentifier);
	}

	private boolean isDeleted(AudioFileSequence audioFileSequence) {
		if (deletedAudioFileSequenceIdentifiers != null) {
			return deletedAudioFileSequenceIdentifiers
					.contains(audioFileSequence.getIdentifier());
		}
		return false;
	}

	private void removeAudioFileSequence(AudioFileSequence audioFileSequence) {
		audioFileSequences.remove(audioFileSequence);
		fireAudioFileSequenceRemoved(audioFileSequence);
		firePerformanceRelevantAudioDevicePropertyChanged();
		notifyProjectForChanges();
	}

	/**
	 * The sequence does the reordering; this method only adds the events and the frame-length
	 * update.
	 */
	void incrementAudioFilePosition(AudioFileSequence audioFileSequence,
			AudioFile audioFile) {
		audioFileSequence
				.incrementAudioFilePosition(audioFile);
		fireAudioFileSequenceUpdated(audioFileSequence);
		firePerformanceRelevantAudioDevicePropertyChanged();
		notifyProjectForChanges();
	}

	void decrementAudioFilePosition(AudioFileSequence audioFileSequence,
			AudioFile audioFile) {
		audioFileSequence
				.decrementAudioFilePosition(audioFile);
		fireAudioFileSequenceUpdated(audioFileSequence);
		firePerformanceRelevantAudioDevicePropertyChanged();
		notifyProjectForChanges();
	}

	/**
	 * Moves by one step, for example 441 frames at 44100 Hz.
	 */
	void incrementAudibleFileFrameOffset() {
		moveAudibleFileFrameOffset(audioFileFrameOffsetIncrement);
	}

	void decrementAudibleFileFrameOffset() {
		moveAudibleFileFrameOffset(-audioFileFrameOffsetIncrement);
	}

	/**
	 * Example: offset 1000 with amount -441 gives 559; the sum is passed on without clamping.
	 */
	private void moveAudibleFileFrameOffset(long amount) {
		AudioFile file = getAudibleFile();
		if (file != null) {
			long oldFrameOffset = file
					.getFrameOffset();
			long newFrameOffset = oldFrameOffset + amount;
			setFrameOffset(file, newFrameOffset);
		}
	}

	void setAudibleFileFrameOffset(long frameOffset) {
		AudioFile file = getAudibleFile();
		if (file != null) {
			setFrameOffset(file, frameOffset);
		}
	}

	/**
	 * Nothing fires when the offset is unchanged; listeners receive the new and old values, in
	 * that order.
	 */
	private void setFrameOffset(AudioFile file, long frameOffset) {
		long oldFrameOffset = file
				.getFrameOffset();
		if (oldFrameOffset != frameOffset) {
			file
					.setFrameOffset(frameOffset);
			fireAudioFileFrameOffsetChanged(file, frameOffset, oldFrameOffset);
			firePerformanceRelevantAudioDevicePropertyChanged();
			notifyProjectForChanges();
		}
	}

	/**
	 * Asks the active sequence which file it has at the project's current frame position; null
	 * when no sequence is active.
	 */
	private AudioFile getAudibleFile() {
		long framePosition = audioProject.getFramePosition();
		AudioFileSequence activeAudioFileSequence = getActiveAudioFileSequence();
		if (activeAudioFileSequence != null) {
			return activeAudioFileSequence
					.getAudibleFileAtFrame(framePosition);
		}
		return null;
	}

	/**
	 * Returns a copy without the active sequence; if none is active, remove(null) removes nothing
	 * and every visible sequence is returned. The HashSet copy does not keep order.
	 */
	Collection<AudioFileSequence> getUnusedAudioFileSequences() {
		Collection<AudioFileSequence> copyOfSequenceList = new HashSet<AudioFileSequence>(
				getAudioFileSequences());
		if (copyOfSequenceList.isEmpty()) {
			return Collections.unmodifiableCollection(copyOfSequenceList);
		}
		AudioFileSequence usedSequence = getActiveAudioFileSequence();
		copyOfSequenceList.remove(usedSequence);
		return Collections.unmodifiableCollection(copyOfSequenceList);
	}

	/**
	 * Walks backwards and activates the sequence after the active one in reversed order. For A, B,
	 * C with B active, A becomes active. If A is active, or none is, nothing changes and there is
	 * no wraparound.
	 */
	void setPreviousAudioFileSequenceActive() {
		List<AudioFileSequence> reversedAudioFileSequences = new ArrayList<AudioFileSequence>(
				getAudioFileSequences());
		Collections.reverse(reversedAudioFileSequences);
		boolean lastWasActive = false;
		for (AudioFileSequence audioFileSequence : reversedAudioFileSequences) {
			if (lastWasActive) {
				setActiveAudioFileSequence(audioFileSequence);
				return;
			}
			lastWasActive = audioFileSequence.isActive();
		}
	}

	/**
	 * Activates the sequence after the active one. If the last one is active, nothing changes; if
	 * none is active, the first one is activated. For A, B, C with C active, C stays active.
	 */
	void setNextAudioFileSequenceActive() {
		boolean lastWasActive = false;
		Collection<AudioFileSequence> audioFileSequences = getAudioFileSequences();
		for (AudioFileSequence audioFileSequence : audioFileSequences) {
			if (lastWasActive) {
				setActiveAudioFileSequence(audioFileSequence);
				return;
			}
			lastWasActive = audioFileSequence.isActive();
		}
		if (!lastWasActive && !audioFileSequences.isEmpty()) {
			setActiveAudioFileSequence(audioFileSequences.iterator().next());
		}
	}

	/**
	 * -1 signals that no sequence is active.
	 */
	@Override
	public long getMaxFrame() {
		AudioFileSequence activeAudioFileSequence = getActiveAudioFileSequence();
		if (activeAudioFileSequence != null) {
			return activeAudioFileSequence
					.getMaxFrame();
		}
		return -1;
	}

	/**
	 * Checks every visible sequence, not just the active one; one missing file, or no sequences at
	 * all, gives false.
	 */
	@Override
	public boolean isAudioDataAvailable() {
		Collection<AudioFileSequence> sequences = getAudioFileSequences();
		if (sequences.isEmpty()) {
			return false;
		}
		for (AudioFileSequence audioFileSequence : sequences) {
			if (!audioFileSequence
					.allAudioFilesPresent()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a fresh unmodifiable copy in insertion order, so later changes to the device do not
	 * show up in it.
	 */
	Collection<AudioFileSequence> getAudioFileSequences() {
		Collection<AudioFileSequence> ret = new LinkedHashSet<AudioFileSequence>();
		for (AudioFileSequence seq : audioFileSequences) {
			if (!seq.isMarkedAsDeleted()) {
				ret.add(seq);
			}
		}
		return Collections.unmodifiableCollection(ret);
	}

	private void fireAudioFileSequenceAdded(AudioFileSequence sequence) {
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.audioFileSequenceAdded(sequence);
			}
		}
	}

	private void fireAudioFileSequenceRemoved(AudioFileSequence sequence) {
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.audioFileSequenceRemoved(sequence);
			}
		}
	}

	private void fireAudioFileSequenceActivated(AudioFileSequence sequence) {
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.audioFileSequenceActivated(sequence);
			}
		}
	}

	/**
	 * Unlike the other fire methods, this one also triggers a frame-length update before notifying
	 * listeners.
	 */
	private void fireAudioFileSequenceUpdated(AudioFileSequence sequence) {
		notifyProjectForChanges();
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.audioFileSequenceUpdated(sequence);
			}
		}
	}

	private void fireAudioFileFrameOffsetChanged(AudioFile audioFile,
			long newFrameOffset, long oldFrameOffset) {
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.audioFileFrameOffsetChanged(audioFile, newFrameOffset,
						oldFrameOffset);
			}
		}
	}

	/**
	 * Structural changes to the sequences or files reach the project through this call.
	 */
	private void notifyProjectForChanges() {
		audioProject.changeFrameLength();
	}

	private void fireNewAudioFileAdded(AudioFile audioFile) {
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.newAudioFileAdded(audioFile);
			}
		}
	}

	private void fireAudioFileDeleted(AudioFile audioFile) {
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.audioFileDeleted(audioFile);
			}
		}
	}

	private void fireAudioFileSequenceDeleted(AudioFileSequence sequence) {
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.audioFileSequenceDeleted(sequence);
			}
		}
	}

	/**
	 * Lazily created; duplicates are ignored and listeners are notified in registration order.
	 */
	void addRecordingAudioDeviceListener(RecordingAudioDeviceListener listener) {
		if (listeners == null) {
			listeners = new LinkedHashSet<RecordingAudioDeviceListener>();
		}
		listeners.add(listener);
	}

	void removeRecordingAudioDeviceListener(
			RecordingAudioDeviceListener listener) {
		if (listeners == null) {
			return;
		}
		listeners.remove(listener);
	}

	/**
	 * Signed PCM using the project's rates and sample size, with the channel count chosen on this
	 * device; the frame size follows from that channel count, as the project's does from its own.
	 */
	AudioFormat getAudioFormat() {
		int sampleRate = audioProject.getSampleRate();
		int sampleSizeInBits = audioProject.getSampleSizeInBits();
		int channelCount = audioChannels.getChannelCount();
		// For example, 16 bits * 2 channels / 8 = 4 bytes per frame, and 24 bits mono gives 3.
		int frameSizeInBytes = sampleSizeInBits * channelCount / 8;
		int frameRate = audioProject.getFrameRate();
		boolean bigEndian = audioProject.isBigEndian();
		AudioFormat ret = new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED, sampleRate, sampleSizeInBits,
				channelCount, frameSizeInBytes, frameRate, bigEndian);
		return ret;
	}

	@Override
	public boolean isRecordable() {
		return true;
	}

	AudioChannels getAudioChannels() {
		return audioChannels;
	}

	/**
	 * No events when unchanged; the change is reported as persistable rather than
	 * performance-relevant.
	 */
	void setAudioChannels(AudioChannels audioChannels) {
		AudioChannels oldAudioChannels = this.audioChannels;
		if (oldAudioChannels != audioChannels) {
			this.audioChannels = audioChannels;
			fireAudioChannelsChanged(oldAudioChannels, audioChannels);
			firePersistableAudioDevicePropertyChanged();
		}
	}

	private void fireAudioChannelsChanged(AudioChannels oldAudioChannels,
			AudioChannels newAudioChannels) {
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.audioChannelsChanged(oldAudioChannels,
						newAudioChannels);
			}
		}
	}

	AudioFileSequenceCreationPolicy getSequenceCreationPolicy() {
		return sequenceCreationPolicy;
	}

	void setSequenceCreationPolicy(
			AudioFileSequenceCreationPolicy sequenceCreationPolicy) {
		AudioFileSequenceCreationPolicy oldAudioFileSequenceCreationPolicy = this.sequenceCreationPolicy;
		if (oldAudioFileSequenceCreationPolicy != sequenceCreationPolicy) {
			this.sequenceCreationPolicy = sequenceCreationPolicy;
			fireSequenceCreationPolicyChanged(
					oldAudioFileSequenceCreationPolicy,
					sequenceCreationPolicy);
			firePersistableAudioDevicePropertyChanged();
		}
	}

	private void fireSequenceCreationPolicyChanged(
			AudioFileSequenceCreationPolicy oldPolicy,
			AudioFileSequenceCreationPolicy newPolicy) {
		if (listeners != null) {
			for (RecordingAudioDeviceListener listener : listeners) {
				listener.audioFileSequenceCreationPolicyChanged(oldPolicy,
						newPolicy);
			}
		}
	}

	@Override
	public Performable getPerformable() throws AudioIOException {
		// The listener below ties the recording's lifecycle to this device's sequence events.
		Recording ret = new Recording(audioProject);
		ret.addPerformanceListener(new PerformanceListener() {
			long lastUpdate;

			@Override
			public void performanceUpdated() {
				// notify listeners at most once per second while recording
				long now = System.currentTimeMillis();
				// lastUpdate starts at 0, so the first update fires at once; after that, one fires
				// only when more than 1000 ms have passed since the last.
				if (now - 1000 > lastUpdate) {
					fireAudioFileSequenceUpdated(findAudioFileSequence(ret
							.getRecordingAudioFile()));
					lastUpdate = now;
				}
			}

			@Override
			public void performanceStopped() {
				fireAudioFileSequenceUpdated(findAudioFileSequence(ret
						.getRecordingAudioFile()));
			}

			@Override
			public void performanceStarted() {
				// Activating the sequence being recorded into makes playback and navigation follow
				// the new take.
				AudioFileSequence recordingAudioFileSequence = ret
						.getRecordingAudioFileSequence();
				setActiveAudioFileSequence(recordingAudioFileSequence);
				fireAudioFileSequenceUpdated(recordingAudioFileSequence);
			}

			@Override
			public void performanceFinished() {
				// The listener removes itself, so this device handles a recording's finish only
				// once.
				ret.removePerformanceListener(this);
				AudioFile recordingAudioFile = ret.getRecordingAudioFile();
				if (recordingAudioFile != null) {
					fireAudioFileSequenceUpdated(findAudioFileSequence(recordingAudioFile));
					fireBinaryChanged(recordingAudioFile);
				}
			}
		});
		return ret;
	}

	private AudioFileSequence findAudioFileSequence(AudioFile audioFile) {
		for (AudioFileSequence seq : getAudioFileSequences()) {
			for (AudioFile file : seq.getAudioFiles()) {
				if (file.equals(audioFile)) {
					return seq;
				}
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return DEVICE_NAME;
	}

    /**
     * Looks up this device's properties in the project, keyed by the runtime class.
     */
    protected RecordingAudioDeviceProjectProperties getProjectProperties() {
        return audioProject.getAudioDeviceProperties(getClass(),
                RecordingAudioDeviceProjectProperties.class);
    }

	/**
	 * Searches the backing set directly rather than the filtered view.
	 */
	private AudioFileSequence findAudioFileSequenceByIdentifier(
			String identifier) {
		for (AudioFileSequence seq : audioFileSequences) {
			if (seq.getIdentifier().equals(identifier)) {
				return seq;
			}
		}
		return null;
	}

	@Override
	public void synchronizeBy(Synchronizable source) {
		// Policy and channel count are copied first. Each visible source sequence that is not in
		// this device's detached or deleted set is then matched by identifier and merged. Finally,
		// sequences this device had that the source detached or deleted go the same way here.
		if (source instanceof RecordingAudioDevice) {
			RecordingAudioDevice sourceDevice = (RecordingAudioDevice) source;
			setSequenceCreationPolicy(sourceDevice.getSequenceCreationPolicy());
			setAudioChannels(sourceDevice.getAudioChannels());
			Collection<AudioFileSequence> sourceAudioFileSequences = sourceDevice
					.getAudioFileSequences();
			// Snapshot taken before adoption, so sequences adopted in this pass are not checked in
			// the final loop.
			Collection<AudioFileSequence> audioFileSequences = getAudioFileSequences();
			for (AudioFileSequence sourceAudioFileSequence : sourceAudioFileSequences) {
				String sourceAudioFileSequenceIdentifier = sourceAudioFileSequence
						.getIdentifier();
				if (!isDetached(sourceAudioFileSequence)
						&& !isDeleted(sourceAudioFileSequence)) {
					AudioFileSequence audioFileSequence = findAudioFileSequenceByIdentifier(sourceAudioFileSequenceIdentifier);
					if (audioFileSequence == null) {
						// A new local sequence takes the source's identifier, so later syncs match
						// it.
						audioFileSequence = new AudioFileSequence();
						audioFileSequence
								.setIdentifier(sourceAudioFileSequenceIdentifier);
						synchronizeAudioFileSequence(sourceAudioFileSequence,
								audioFileSequence);
						// only adopt new sequences whose files are all present locally
						if (audioFileSequence.allAudioFilesPresent()) {
							addAudioFileSequence(audioFileSequence);
							syncSequenceActivation(sourceDevice,
									sourceAudioFileSequence, audioFileSequence);
						}
					} else {
						synchronizeAudioFileSequence(sourceAudioFileSequence,
								audioFileSequence);
						syncSequenceActivation(sourceDevice,
								sourceAudioFileSequence, audioFileSequence);
					}
				}
			}
			// Copied because detaching or deleting changes the backing set.
			for (AudioFileSequence audioFileSequence : new LinkedHashSet<AudioFileSequence>(
					audioFileSequences)) {
				if (sourceDevice.isDetached(audioFileSequence)) {
					detachAudioFileSequence(audioFileSequence);
				} else if (sourceDevice.isDeleted(audioFileSequence)) {
					deleteAudioFileSequence(audioFileSequence);
				}
			}
		}
	}

	/**
	 * Does nothing unless the identifiers match. Files the target has removed are skipped; unknown
	 * files are created with the source's name and offset and adopted only if they exist on disk.
	 * Local files the source has removed are then dropped, and a single update event ends the
	 * merge.
	 */
	private void synchronizeAudioFileSequence(
			AudioFileSequence sourceAudioFileSequence,
			AudioFileSequence targetAudioFileSequence) {
		if (!targetAudioFileSequence.getIdentifier().equals(
				sourceAudioFileSequence.getIdentifier())) {
			return;
		}
		Collection<AudioFile> sourceAudioFiles = sourceAudioFileSequence
				.getAudioFiles();
		Collection<AudioFile> audioFiles = targetAudioFileSequence
				.getAudioFiles();
		for (AudioFile sourceAudioFile : sourceAudioFiles) {
			if (targetAudioFileSequence.isRemoved(sourceAudioFile)) {
				continue;
			}
			String sourceIdentifier = sourceAudioFile.getIdentifier();
			AudioFile audioFile = targetAudioFileSequence
					.findAudioFileByIdentifier(sourceIdentifier);
			if (audioFile == null) {
				audioFile = new AudioFile(audioProject,
						sourceAudioFile.getName(),
						sourceAudioFile.getFrameOffset());
				audioFile.setIdentifier(sourceIdentifier);
				synchronizeAudioFile(sourceAudioFile, audioFile);
				if (audioFile.getFile().exists()) {
					targetAudioFileSequence.addAudioFile(audioFile);
					fireNewAudioFileAdded(audioFile);
				}
			} else {
				synchronizeAudioFile(sourceAudioFile, audioFile);
			}
		}
		for (AudioFile audioFile : new LinkedHashSet<AudioFile>(audioFiles)) {
			if (sourceAudioFileSequence.isRemoved(audioFile)) {
				targetAudioFileSequence.removeAudioFile(audioFile);
			}
		}
		fireAudioFileSequenceUpdated(targetAudioFileSequence);
	}

	/**
	 * The timestamp is copied unconditionally. The offsets are taken only when greaterOrBothZero
	 * accepts the source's change time against the target's, and each change time travels with its
	 * value.
	 */
	private void synchronizeAudioFile(AudioFile source, AudioFile target) {
		if (!target.getIdentifier().equals(source.getIdentifier())) {
			return;
		}
		target.setTimestamp(source.getTimestamp());
		long frameOffsetChangeTime = source.getFrameOffsetChangeTime();
		if (greaterOrBothZero(frameOffsetChangeTime, target
				.getFrameOffsetChangeTime())) {
			// Goes through setFrameOffset so listeners and the project see the change as they
			// would a local edit.
			setFrameOffset(target, source.getFrameOffset());
			target.setFrameOffsetChangeTime(frameOffsetChangeTime);
		}
		long latencyFrameOffsetChangeTime = source
				.getLatencyFrameOffsetChangeTime();
		if (greaterOrBothZero(latencyFrameOffsetChangeTime, target
				.getLatencyFrameOffsetChangeTime())) {
			target.setLatencyFrameOffset(source.getLatencyFrameOffset());
			target.setLatencyFrameOffsetChangeTime(latencyFrameOffsetChangeTime);
		}
	}

	private void syncSequenceActivation(RecordingAudioDevice sourceDevice,
			AudioFileSequence sourceAudioFileSequence,
			AudioFileSequence audioFileSequence) {
		// Activation follows the source only when its change time wins the comparison and the
		// source sequence is active; the adopted time is then stored so later syncs compare
		// against it.
		if (greaterOrBothZero(
				sourceDevice.lastAudioFileSequenceActivationChangeTime,
				lastAudioFileSequenceActivationChangeTime)) {
			if (sourceAudioFileSequence.isActive()) {
				setActiveAudioFileSequence(audioFileSequence);
				lastAudioFileSequenceActivationChangeTime = sourceDevice.lastAudioFileSequenceActivationChangeTime;
			}
		}
	}

	@Override
	public Collection<BinaryDataset> getAllBinaryDatasets() {
		// Only files that exist on disk, from sequences not marked deleted, are reported.
		Collection<BinaryDataset> ret = new LinkedHashSet<BinaryDataset>();
		Collection<AudioFileSequence> audioFileSequences = getAudioFileSequences();
		for (AudioFileSequence audioFileSequence : audioFileSequences) {
			Collection<AudioFile> audioFiles = audioFileSequence
					.getAudioFiles();
			for (AudioFile audioFile : audioFiles) {
				if (audioFile.getFile().exists()) {
					ret.add(audioFile);
				}
			}
		}
		return ret;
	}

}
