package org.branero.model;

/**
 * An integer value with optional bounds and an optional mid value. A value outside the bounds is
 * refused.
 */
public class IntAudioDeviceValue extends AudioDeviceValue {

	private Integer value;
	private Integer minValue;
	private Integer maxValue;
	private Integer midValue;

	public IntAudioDeviceValue(AudioDevice audioDevice, String name, Integer value) {
		super(audioDevice, name);
		// Assigned directly, so construction fires no change event.
		this.value = value;
	}

	/**
	 * Takes over the value without checking it against this value's bounds, so that a
	 * synchronized copy equals its source. The bounds stay this value's own.
	 */
	@Override
	protected void copy(AudioDeviceValue from) {
		changeValue(((IntAudioDeviceValue) from).value);
	}

	public Integer getValue() {
		return value;
	}

	/**
	 * Fires only on an actual change.
	 *
	 * @throws IllegalArgumentException if the value is out of range; the value stays unchanged.
	 */
	public void setValue(Integer value) {
		assertValueInRange(value, minValue, maxValue);
		changeValue(value);
	}

	private void changeValue(Integer value) {
		final Integer oldValue = this.value;
		this.value = value;
		if (!isEqual(oldValue, value)) {
			fireAudioDeviceValueChanged(oldValue != null ? oldValue.toString() : null, getValueAsString());
		}
	}

	@Override
	public String getValueAsString() {
		return value != null ? value.toString() : null;
	}

	@Override
	public void setValueAsString(String stringValue) {
		setValue(stringValue != null ? Integer.valueOf(stringValue) : null);
	}

	@Override
	public String getHelpString() {
		return format(getDisplayString(), formatRange(minValue, maxValue));
	}

	/**
	 * @return The lower bound, or null if there is none.
	 */
	public Integer getMinValue() {
		return minValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	/**
	 * @return The upper bound, or null if there is none.
	 */
	public Integer getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * @return The value at the potentiometer's middle position, or null if there is none.
	 */
	public Integer getMidValue() {
		return midValue;
	}

	public void setMidValue(int midValue) {
		this.midValue = midValue;
	}
}
