package org.branero.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;

/**
 * A named value of an audio device that the user interfaces show and change. Every real change
 * stamps the value's last change time on the device and notifies the listeners. Values are not
 * persisted; the device rebuilds them.
 */
public abstract class AudioDeviceValue {

	private final AudioDevice audioDevice;
	private String name;
	private String unit = "";
	private char symbol;
	private Collection<AudioDeviceValueListener> listeners;

	/**
	 * Set while synchronizeBy copies a value, so that the copy does not stamp the current time.
	 */
	private boolean synchronizing;

	public AudioDeviceValue(AudioDevice audioDevice, String name) {
		this.audioDevice = audioDevice;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Renames the value, for example to tell the cut-off of one filter type from another.
	 */
	public void changeName(String name) {
		this.name = name;
	}

	/**
	 * @return The name without whitespace, as the command line takes it: "Delay L" gives "DelayL".
	 */
	public String getPropertyName() {
		return name.replaceAll("\\s", "");
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public char getSymbol() {
		return symbol;
	}

	public void setSymbol(char symbol) {
		this.symbol = symbol;
	}

	/**
	 * @return The value as text, or null if there is none.
	 */
	public abstract String getValueAsString();

	/**
	 * @param stringValue The value as text, or null for none.
	 */
	public abstract void setValueAsString(String stringValue);

	/**
	 * Takes over the value of another value of the same class.
	 */
	protected abstract void copy(AudioDeviceValue from);

	/**
	 * @return The short command-line token: symbol, value and unit, or null if there is no value.
	 */
	public String getDisplayString() {
		final String value = getValueAsString();
		return value != null ? symbol + value + unit : null;
	}

	/**
	 * @return The help line of this value, ending with a line separator.
	 */
	public String getHelpString() {
		return format(getDisplayString(), "");
	}

	/**
	 * @return A help line in the columns of the command-line help: property name, value and the
	 * options or range. It ends with a line separator.
	 */
	protected String format(String value, String options) {
		return String.format("    %-25s %-15s %-15s%n", getPropertyName(), value, options);
	}

	/**
	 * Takes over the source's value if the source has the same class and name and its value
	 * changed later, or neither ever changed. The source's change time is copied with it.
	 */
	public void synchronizeBy(AudioDeviceValue source) {
		if (source.getClass() != getClass() || !source.getName().equals(name)) {
			return;
		}
		final long sourceTime = source.audioDevice.getAudioDeviceValueLastChangeTime(source.getName());
		final long time = audioDevice.getAudioDeviceValueLastChangeTime(name);
		if (AudioProject.greaterOrBothZero(sourceTime, time)) {
			synchronizing = true;
			try {
				copy(source);
			} finally {
				synchronizing = false;
			}
			// Copying the source's time stops the two copies from overriding each other.
			audioDevice.setAudioDeviceValueLastChangeTime(name, sourceTime);
		}
	}

	public void addAudioDeviceValueListener(AudioDeviceValueListener listener) {
		if (listeners == null) {
			listeners = new LinkedHashSet<AudioDeviceValueListener>();
		}
		listeners.add(listener);
	}

	public void clearListeners() {
		listeners = null;
	}

	/**
	 * Stamps the change time on the device, then notifies the listeners in the order they were
	 * added. Callers fire only on a real change.
	 */
	protected void fireAudioDeviceValueChanged(String oldValue, String newValue) {
		if (!synchronizing) {
			audioDevice.setAudioDeviceValueLastChangeTime(name, System.currentTimeMillis());
		}
		if (listeners == null) {
			return;
		}
		for (final AudioDeviceValueListener listener : new LinkedHashSet<AudioDeviceValueListener>(listeners)) {
			listener.audioDeviceValueChanged(audioDevice, this, oldValue, newValue);
		}
	}

	/**
	 * Fires a change from the old to the new value, in their toString form, unless the two are
	 * equal.
	 */
	protected void fireIfChanged(Object oldValue, Object newValue) {
		if (!isEqual(oldValue, newValue)) {
			fireAudioDeviceValueChanged(Objects.toString(oldValue, null), Objects.toString(newValue, null));
		}
	}

	/**
	 * Null-safe equality, where two nulls count as equal.
	 */
	protected boolean isEqual(Object o1, Object o2) {
		if (o1 == null && o2 == null) return true;
		return o1 != null && o1.equals(o2);
	}
}
