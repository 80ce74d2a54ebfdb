package org.branero.model;

/**
 * Notified when an {@link AudioDeviceValue} changes. The values are given in their
 * {@link AudioDeviceValue#getValueAsString()} form.
 */
public interface AudioDeviceValueListener {
	void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue);
}
