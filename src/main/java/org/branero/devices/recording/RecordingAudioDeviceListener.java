/*
 * Callbacks a recording device uses to report changes to sequences, audio files, frame offsets,
 * channel mode and creation policy. The panel subclasses RecordingAudioDeviceAdapter to override
 * only what it needs.
 */
package org.branero.devices.recording;

import org.branero.model.AudioChannels;

public interface RecordingAudioDeviceListener {
	
	void audioFileSequenceAdded(AudioFileSequence audioFileSequence);
	
	void audioFileSequenceRemoved(AudioFileSequence audioFileSequence);
	
	void audioFileSequenceActivated(AudioFileSequence activatedAudioFileSequence);

	void audioFileSequenceUpdated(AudioFileSequence updatedAudioFileSequence);

	/**
	 * The new offset is passed before the old one, the reverse of the old-then-new order in the
	 * channel and policy callbacks.
	 */
	void audioFileFrameOffsetChanged(AudioFile audioFile, long newFrameOffset,
			long oldFrameOffset);

	void newAudioFileAdded(AudioFile addedAudioFile);
	
	void audioFileDeleted(AudioFile deletedAudioFile);
	
	void audioFileSequenceDeleted(AudioFileSequence audioFileSequence);

	void audioChannelsChanged(AudioChannels oldAudioChannels,
			AudioChannels newAudioChannels);

	void audioFileSequenceCreationPolicyChanged(
			AudioFileSequenceCreationPolicy oldPolicy,
			AudioFileSequenceCreationPolicy newPolicy);
}
