package org.branero.model;

import java.io.IOException;

import org.branero.io.AudioIOException;

/**
 * The <code>AudioTrackListener</code> interface defines listener
 * methods to be implemented to be notified about significant changes
 * in an <code>AudioTrack</code> object.
 *
 */
public interface AudioTrackListener {
	void audioTrackNameChanged(AudioTrack audioTrack, String oldValue, String newValue);
	void audioTrackDescriptionChanged(AudioTrack audioTrack, String oldValue, String newValue);
	void audioTrackSourceAudioDeviceChanged(AudioTrack audioTrack, SourceAudioDevice oldValue, SourceAudioDevice newValue);
	void audioTrackSelectedForRecordingChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) throws IOException, AudioIOException;
	void audioTrackHiddenChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue);
	void audioTrackEnabledChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue);
}
