package org.branero.model;

/**
 * Notified when a device is added to, removed from or moved within an {@link AudioDeviceChain}.
 */
public interface AudioDeviceChainListener {

	void audioDeviceAdded(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain);

	void audioDeviceRemoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain);

	/**
	 * @param increment True if the device moved towards the end of the chain.
	 */
	void audioDeviceMoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain, boolean increment);
}
