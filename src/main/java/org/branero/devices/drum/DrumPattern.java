package org.branero.devices.drum;

import java.util.ArrayList;
import java.util.List;

/**
 * One bar of a sequence: its beats in order.
 */
public class DrumPattern {

	private final List<DrumBeat> beats = new ArrayList<DrumBeat>();

	/**
	 * @return the mutable list of beats.
	 */
	public List<DrumBeat> getBeats() {
		return beats;
	}

	void validate() throws DrumSchemaFormatException {
		if (beats.isEmpty()) {
			throw new DrumSchemaFormatException("The drum pattern has no beats");
		}
		for (DrumBeat beat : beats) {
			beat.validate();
		}
	}

	/**
	 * The beats separated by spaces, with a space at both ends, e.g. " b c . c ".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(" ");
		for (DrumBeat beat : beats) {
			sb.append(beat.toString()).append(' ');
		}
		return sb.toString();
	}
}
