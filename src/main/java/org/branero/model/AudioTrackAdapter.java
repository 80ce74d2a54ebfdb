/*
 * Implements every AudioTrackListener callback as an empty method, so a subclass overrides only
 * the events it needs and can be registered with AudioTrack.addAudioTrackChangeListener. The
 * recording-selection callback keeps the interface's checked exceptions, so an override of it may
 * throw IOException or AudioIOException back into the track's setter.
 */
package org.branero.model;

import java.io.IOException;

import org.branero.io.AudioIOException;

public class AudioTrackAdapter implements AudioTrackListener {

	@Override
	public void audioTrackNameChanged(AudioTrack audioTrack, String oldValue,
			String newValue) {}

	@Override
	public void audioTrackDescriptionChanged(AudioTrack audioTrack, String oldValue,
			String newValue) {}

	@Override
	public void audioTrackSourceAudioDeviceChanged(AudioTrack audioTrack,
			SourceAudioDevice oldValue, SourceAudioDevice newValue) {}

	@Override
	public void audioTrackSelectedForRecordingChanged(AudioTrack audioTrack,
			boolean oldValue, boolean newValue) throws IOException, AudioIOException {}

	@Override
	public void audioTrackHiddenChanged(AudioTrack audioTrack, boolean oldValue,
			boolean newValue) {}

	@Override
	public void audioTrackEnabledChanged(AudioTrack audioTrack, boolean oldValue,
			boolean newValue) {}

}
