package org.branero.model;

/**
 * An integer value with optional bounds and an optional mid value. A value outside the bounds is
 * refused.
 */
public class IntAudioDeviceValue extends NumberAudioDeviceValue<Integer> {

	public IntAudioDeviceValue(AudioDevice audioDevice, String name, Integer value) {
		super(audioDevice, name, value);
	}

	@Override
	public void setValueAsString(String stringValue) {
		setValue(stringValue != null ? Integer.valueOf(stringValue) : null);
	}
}
