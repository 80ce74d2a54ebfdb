package org.branero.model;

/**
 * A boolean value. The command line shows it as its symbol when true and as its false symbol when
 * false.
 */
public class BooleanAudioDeviceValue extends AudioDeviceValue {

	private Boolean value;
	private char falseSymbol;

	public BooleanAudioDeviceValue(AudioDevice audioDevice, String name, Boolean value) {
		super(audioDevice, name);
		// Assigned directly, so construction fires no change event.
		this.value = value;
	}

	@Override
	protected void copy(AudioDeviceValue from) {
		setValue(((BooleanAudioDeviceValue) from).value);
	}

	public Boolean getValue() {
		return value;
	}

	/**
	 * Fires only on an actual change.
	 */
	public void setValue(Boolean value) {
		final Boolean oldValue = this.value;
		this.value = value;
		fireIfChanged(oldValue, value);
	}

	@Override
	public String getValueAsString() {
		return value != null ? value.toString() : null;
	}

	/**
	 * Like Boolean.valueOf, only "true" in any case gives true.
	 */
	@Override
	public void setValueAsString(String stringValue) {
		setValue(stringValue != null ? Boolean.valueOf(stringValue) : null);
	}

	@Override
	public String getDisplayString() {
		if (value == null) {
			return null;
		}
		return String.valueOf(value ? getSymbol() : falseSymbol);
	}

	@Override
	public String getHelpString() {
		return format(getDisplayString(), "[true, false]");
	}

	public void setFalseSymbol(char falseSymbol) {
		this.falseSymbol = falseSymbol;
	}
}
