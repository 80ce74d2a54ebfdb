package org.branero.model;

/**
 * Thrown when the registry's device list names a class that is no audio device.
 */
public class AudioDeviceRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public AudioDeviceRegistryException(String message) {
		super(message);
	}
}
