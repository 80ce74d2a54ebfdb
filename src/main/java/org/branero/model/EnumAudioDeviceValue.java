/*
 * Holds an enum-typed audio device setting with a collection of offered constants, and converts it
 * to and from strings using the constant's name. String input is parsed against the stored enum
 * class and passed to setValue, which fires a change with the old and new names when isEqual
 * reports a difference.
 */
package org.branero.model;

import java.util.Arrays;
import java.util.Collection;

public class EnumAudioDeviceValue<T extends Enum<T>> extends AudioDeviceValue {

	private T value;
	private Collection<T> options;
	private Class<T> enumClass;

	public EnumAudioDeviceValue(AudioDevice audioDevice, String name, T value,
			Class<T> enumClass, T... options) {
		super(audioDevice, name);
		this.enumClass = enumClass;
		// The varargs array resolves to the T... overload, which wraps it as a fixed-size list.
		setOptions(options);
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void copy(AudioDeviceValue from) {
		EnumAudioDeviceValue<T> other = (EnumAudioDeviceValue<T>) from;
		// The options collection is shared with the source by reference, not copied.
		this.options = other.options;
		this.enumClass = other.enumClass;
		// Routed through setValue so a differing value fires a change event.
		setValue(other.value);
	}

	public T getValue() {
		return this.value;
	}

	public void setValue(T value) {
		T oldValue = this.value;
		this.value = value;
		if (!isEqual(oldValue, value)) {
			fireAudioDeviceValueChanged(oldValue != null ? oldValue.name()
					: null, getValueAsString());
		}
	}

	public Collection<T> getOptions() {
		return this.options;
	}

	public void setOptions(Collection<T> options) {
		this.options = options;
	}

	public void setOptions(T... options) {
		this.options = Arrays.asList(options);
	}

	@Override
	public void setValueAsString(String stringValue) {
		T value;
		if (stringValue == null) {
			value = null;
		} else {
			// Enum.valueOf throws IllegalArgumentException for an unknown name, so setValue is
			// then never reached.
			value = Enum.valueOf(this.enumClass, stringValue);
		}
		setValue(value);
	}

	@Override
	public String getValueAsString() {
		if (this.value != null) {
			return this.value.name();
		}
		return null;
	}

	public Class<T> getEnumClass() {
		return this.enumClass;
	}

	public void setEnumClass(Class<T> enumClass) {
		this.enumClass = enumClass;
	}

	@Override
	public String getHelpString() {
		// String.valueOf renders options such as [LOW, HIGH], or "null" when none are set.
		return format(getDisplayString(), String.valueOf(getOptions()));
	}
}
