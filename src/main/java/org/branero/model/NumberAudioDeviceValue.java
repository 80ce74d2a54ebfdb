package org.branero.model;

/**
 * A number value with optional bounds and an optional mid value. A value outside the bounds is
 * refused.
 *
 * @param <N> The type of the number.
 */
public abstract class NumberAudioDeviceValue<N extends Number> extends AudioDeviceValue {

	private N value;
	private N minValue;
	private N maxValue;
	private N midValue;

	public NumberAudioDeviceValue(AudioDevice audioDevice, String name, N value) {
		super(audioDevice, name);
		// Assigned directly, so construction fires no change event.
		this.value = value;
	}

	/**
	 * Takes over the value without checking it against this value's bounds, so that a
	 * synchronized copy equals its source. The bounds stay this value's own.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void copy(AudioDeviceValue from) {
		changeValue(((NumberAudioDeviceValue<N>) from).value);
	}

	public N getValue() {
		return value;
	}

	/**
	 * Fires only on an actual change.
	 *
	 * @throws IllegalArgumentException if the value is out of range; the value stays unchanged.
	 */
	public void setValue(N value) {
		if (value != null) {
			if (minValue != null && value.doubleValue() < minValue.doubleValue()) {
				throw new IllegalArgumentException("Value must not be lower than " + minValue + ". Current value is " + value);
			}
			if (maxValue != null && value.doubleValue() > maxValue.doubleValue()) {
				throw new IllegalArgumentException("Value must not be greater than " + maxValue + ". Current value is " + value);
			}
		}
		changeValue(value);
	}

	private void changeValue(N value) {
		final N oldValue = this.value;
		this.value = value;
		fireIfChanged(oldValue, value);
	}

	@Override
	public String getValueAsString() {
		return value != null ? value.toString() : null;
	}

	/**
	 * Shows the range as "min..max", where a missing bound is left empty.
	 */
	@Override
	public String getHelpString() {
		final String min = minValue != null ? String.valueOf(minValue) : "";
		final String max = maxValue != null ? String.valueOf(maxValue) : "";
		return format(getDisplayString(), min + ".." + max + getUnit());
	}

	/**
	 * @return The lower bound, or null if there is none.
	 */
	public N getMinValue() {
		return minValue;
	}

	public void setMinValue(N minValue) {
		this.minValue = minValue;
	}

	/**
	 * @return The upper bound, or null if there is none.
	 */
	public N getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(N maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * @return The value at the potentiometer's middle position, or null if there is none.
	 */
	public N getMidValue() {
		return midValue;
	}

	public void setMidValue(N midValue) {
		this.midValue = midValue;
	}
}
