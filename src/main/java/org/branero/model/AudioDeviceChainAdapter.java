/*
 * Gives empty bodies for every chain listener callback, so a subclass overrides only the events it
 * needs.
 */
package org.branero.model;

/**
 * An {@link AudioDeviceChainListener} that does nothing, to be extended.
 */
public class AudioDeviceChainAdapter implements AudioDeviceChainListener {

	@Override
	public void audioDeviceAdded(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
	}

	/**
	 * Runs before the chain destroys the removed device.
	 */
	@Override
	public void audioDeviceRemoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
	}

	@Override
	public void audioDeviceMoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain, boolean increment) {
	}
}
