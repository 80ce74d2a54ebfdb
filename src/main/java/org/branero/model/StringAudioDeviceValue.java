package org.branero.model;

/**
 * A text value; null stands for no text.
 */
public class StringAudioDeviceValue extends AudioDeviceValue {

	private String value;

	public StringAudioDeviceValue(AudioDevice audioDevice, String name, String value) {
		super(audioDevice, name);
		// Assigned directly, so construction fires no change event.
		this.value = value;
	}

	@Override
	protected void copy(AudioDeviceValue from) {
		setValueAsString(((StringAudioDeviceValue) from).value);
	}

	/**
	 * Fires only on an actual change.
	 */
	@Override
	public void setValueAsString(String value) {
		final String oldValue = this.value;
		this.value = value;
		fireIfChanged(oldValue, value);
	}

	@Override
	public String getValueAsString() {
		return value;
	}
}
