package org.branero.model;

/**
 * Notified when a {@link ChainableAudioDevice} is enabled or disabled.
 */
public interface ChainableAudioDeviceListener {
	void audioDeviceEnabledChanged(ChainableAudioDevice chainableAudioDevice, boolean oldValue, boolean newValue);
}
