package org.branero.model;

import java.util.Collection;

/**
 * Creates audio devices that have no class of their own in the registry's device list.
 */
public interface AudioDeviceFactory {

	/**
	 * Names one kind of device a factory creates.
	 */
	interface AudioDeviceIdentifier {

		String getName();

		boolean isSourceAudioDevice();
	}

	Collection<AudioDeviceIdentifier> getAudioDeviceIdentifiers();

	AudioDevice createAudioDevice(AudioDeviceIdentifier audioDeviceIdentifier);
}
