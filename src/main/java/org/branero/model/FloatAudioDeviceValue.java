package org.branero.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A float value with optional bounds, an optional mid value and the scale of its potentiometer. A
 * value outside the bounds is refused.
 */
public class FloatAudioDeviceValue extends AudioDeviceValue {

	private Float value;
	private Float minValue;
	private Float maxValue;
	private Float midValue;
	private Scale scale = Scale.Linear;

	public FloatAudioDeviceValue(AudioDevice audioDevice, String name, Float value) {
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
		changeValue(((FloatAudioDeviceValue) from).value);
	}

	public Float getValue() {
		return value;
	}

	/**
	 * Fires only on an actual change.
	 *
	 * @throws IllegalArgumentException if the value is out of range; the value stays unchanged.
	 */
	public void setValue(Float value) {
		assertValueInRange(value, minValue, maxValue);
		changeValue(value);
	}

	private void changeValue(Float value) {
		final Float oldValue = this.value;
		this.value = value;
		if (!isEqual(oldValue, value)) {
			fireAudioDeviceValueChanged(oldValue != null ? oldValue.toString() : null, getValueAsString());
		}
	}

	/**
	 * @return The value in a form that Float.valueOf reads back exactly, or null.
	 */
	@Override
	public String getValueAsString() {
		return value != null ? value.toString() : null;
	}

	@Override
	public void setValueAsString(String stringValue) {
		setValue(stringValue != null ? Float.valueOf(stringValue) : null);
	}

	/**
	 * Shows at most two decimals, for example "◿-3.25dB".
	 */
	@Override
	public String getDisplayString() {
		if (value == null) {
			return null;
		}
		return getSymbol() + new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + getUnit();
	}

	@Override
	public String getHelpString() {
		return format(getDisplayString(), formatRange(minValue, maxValue));
	}

	/**
	 * @return The lower bound, or null if there is none.
	 */
	public Float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	/**
	 * @return The upper bound, or null if there is none.
	 */
	public Float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * @return The value at the potentiometer's middle position, or null if there is none.
	 */
	public Float getMidValue() {
		return midValue;
	}

	public void setMidValue(float midValue) {
		this.midValue = midValue;
	}

	public Scale getScale() {
		return scale;
	}

	public void setScale(Scale scale) {
		this.scale = scale;
	}
}
