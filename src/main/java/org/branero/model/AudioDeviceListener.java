package org.branero.model;

/**
 * Notified about property changes of an {@link AudioDevice}.
 */
public interface AudioDeviceListener {

	/**
	 * A property that changes the audio output has changed. A persistable change notification
	 * follows.
	 */
	void performanceRelevantAudioDevicePropertyChanged(AudioDevice audioDevice);

	/**
	 * A property that is stored with the project has changed.
	 */
	void persistableAudioDevicePropertyChanged(AudioDevice audioDevice);
}
