package org.branero.model;

import java.io.Serializable;
import java.util.Collection;

/**
 * A device of an audio track: either its source or a member of one of its device chains. Devices
 * are persisted with the project, so implementations need a public no-argument constructor.
 */
public interface AudioDevice extends Synchronizable, Serializable {

	/**
	 * Binds the device to its project. Called before the device is used.
	 */
	void initialize(AudioProject audioProject);

	/**
	 * Releases the device when it leaves its track.
	 */
	void destroy();

	/**
	 * @return The display name, which is also the name the command line looks the device up by.
	 */
	String getName();

	/**
	 * @return The values that the user interfaces show and change.
	 */
	Collection<AudioDeviceValue> getAudioDeviceValues();

	UserInterfaceContext<? extends AudioDevice> getUserInterfaceContext();

	/**
	 * @return The time of the last change of the named value, or 0 if it never changed.
	 */
	long getAudioDeviceValueLastChangeTime(String audioDeviceValueName);

	void setAudioDeviceValueLastChangeTime(String audioDeviceValueName, long time);

	void addAudioDeviceListener(AudioDeviceListener listener);

	void removeAudioDeviceListener(AudioDeviceListener listener);
}
