package org.branero.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A float value with optional bounds, an optional mid value and the scale of its potentiometer. A
 * value outside the bounds is refused.
 */
public class FloatAudioDeviceValue extends NumberAudioDeviceValue<Float> {

	private Scale scale = Scale.Linear;

	public FloatAudioDeviceValue(AudioDevice audioDevice, String name, Float value) {
		super(audioDevice, name, value);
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
		if (getValue() == null) {
			return null;
		}
		return getSymbol() + new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(getValue()) + getUnit();
	}

	public Scale getScale() {
		return scale;
	}

	public void setScale(Scale scale) {
		this.scale = scale;
	}
}
