package org.branero.model;

import java.io.IOException;

/**
 * Receives old and new values for each changed project property, plus track and frame events.
 */
public interface AudioProjectListener
{

	/**
	 * Notifies the listener that the property 'name' has changed on the
	 * audio project.
	 * @param oldValue The old value.
	 * @param newValue The new value. 
	 */
	public abstract void audioProjectNameChanged(String oldValue, String newValue);

	/**
	 * Notifies the listener that the property 'path' has changed on the
	 * audio project.
	 * @param oldValue The old value.
	 * @param newValue The new value. 
	 */
	public abstract void audioProjectPathChanged(String oldValue, String newValue);

	/**
	 * Notifies the listener that the property 'template file name' has changed on the
	 * audio project.
	 * @param oldValue The old value.
	 * @param newValue The new value. 
	 */
	public abstract void audioProjectTemplateFileNameChanged(String oldValue, String newValue);

	/**
	 * Notifies the listener that the property 'samplerate' has changed on the
	 * audio project.
	 * @param oldValue The old value.
	 * @param newValue The new value. 
	 */
	public abstract void audioProjectSampleRateChanged(int oldValue, int newValue);

	/**
	 * Notifies the listener that the property 'samplesize in bits' has changed on the
	 * audio project.
	 * @param oldValue The old value.
	 * @param newValue The new value. 
	 */
	public abstract void audioProjectSampleSizeInBitsChanged(int oldValue, int newValue);

	/**
	 * Notifies the listener that the property 'big endian' has changed on the
	 * audio project.
	 * @param oldValue The old value.
	 * @param newValue The new value. 
	 */
	public abstract void audioProjectBigEndianChanged(boolean oldValue, boolean newValue);

	/**
	 * Notifies the listener that the property 'channels' has changed on the
	 * audio project.
	 * @param oldValue The old value.
	 * @param newValue The new value. 
	 */
	public abstract void audioProjectChannelsChanged(AudioChannels oldValue, AudioChannels newValue);

	/**
	 * Notifies the listener that a new AudioTrack has been added to the AudioProject.
	 * 
	 * @param track the AudioTrack added to the project.
	 */
	public abstract void audioTrackAdded(AudioTrack track);

	/**
	 * Notifies the listener that an AudioTrack has been removed from the AudioProject.
	 * 
	 * @param track the AudioTrack removed from the project.
	 */
	public abstract void audioTrackRemoved(AudioTrack track);

	/**
	 * Notifies the listener that an AudioTrack has been moved within the AudioProject.
	 * 
	 * @param track the AudioTrack that has been moved.
	 */
	public abstract void audioTrackMoved(AudioTrack track);

	/**
	 * Notifies the listener that the lengthInFrames property has changed on the
	 * AudioProject.
	 */
	public abstract void audioProjectFrameLengthChanged();

	/**
	 * Notifies the listener that the frame position has changed on the AudioProject.
	 * @param oldValue The old value.
	 * @param newValue The new value. 
	 */
	public abstract void audioProjectFramePositionChanged(long oldValue, long newValue) throws IOException;

}
