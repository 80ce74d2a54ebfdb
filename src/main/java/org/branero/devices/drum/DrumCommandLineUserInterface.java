package org.branero.devices.drum;

import java.util.Objects;

import org.branero.ui.GenericCommandLineUserInterface;

/**
 * The command line of a DrumAudioDevice: BPM and Repeat as generic values, plus the commands
 * "Schema &lt;file&gt;" and "Rhythm &lt;name&gt;".
 */
public class DrumCommandLineUserInterface extends GenericCommandLineUserInterface {

	private static final String SCHEMA = "Schema";
	private static final String RHYTHM = "Rhythm";

	private final DrumAudioDevice device;

	public DrumCommandLineUserInterface(DrumAudioDevice device) {
		super(device);
		this.device = device;
	}

	@Override
	public boolean modifyAudioDevice(String propertyName, String newValue) throws Exception {
		// Generic values first, so "r" still selects Repeat.
		if (super.modifyAudioDevice(propertyName, newValue)) {
			return true;
		}
		String value = newValue.trim();
		if (SCHEMA.equalsIgnoreCase(propertyName)) {
			// A relative name is resolved against the project directory. Faults in the schema are
			// thrown, and the command line shows their message.
			device.setDrumSchemaFile(device.getAudioProject().getRelativeFile(value));
		} else if (RHYTHM.equalsIgnoreCase(propertyName)) {
			device.setDrumRhythm(value);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public String getHelpString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.getHelpString());
		sb.append(format(SCHEMA + " <file>", Objects.toString(device.getDrumSchemaFileName(), ""),
				"Load a drum schema (text or .h2song) and choose its first rhythm."));
		sb.append(format(RHYTHM + " <name>", Objects.toString(device.getDrumRhythmName(), ""),
				String.valueOf(device.getDrumRhythmNames())));
		return sb.toString();
	}

	/**
	 * The generic values, then the schema file and its rhythms with the chosen one in brackets.
	 */
	@Override
	public String getDisplayString() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.getDisplayString());
		String drumSchemaFileName = device.getDrumSchemaFileName();
		if (drumSchemaFileName != null) {
			sb.append(' ').append(drumSchemaFileName).append(':');
			for (String drumRhythmName : device.getDrumRhythmNames()) {
				if (drumRhythmName.equals(device.getDrumRhythmName())) {
					sb.append(" [").append(drumRhythmName).append(']');
				} else {
					sb.append(' ').append(drumRhythmName);
				}
			}
		}
		return sb.toString();
	}
}
