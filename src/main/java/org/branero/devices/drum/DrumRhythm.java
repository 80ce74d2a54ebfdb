package org.branero.devices.drum;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A named rhythm: the sequences it defines and the order in which they play. The play order may
 * name a sequence more than once, e.g. "01 01 02".
 */
public class DrumRhythm {

	private final String name;
	private final Collection<DrumSequence> sequenceDefinitions = new ArrayList<DrumSequence>();
	private final Collection<DrumSequence> sequences = new ArrayList<DrumSequence>();
	private int beatsPerPulse = 1;

	public DrumRhythm(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the mutable sequence definitions; callers keep the names unique.
	 */
	public Collection<DrumSequence> getSequenceDefinitions() {
		return sequenceDefinitions;
	}

	/**
	 * @return the mutable play order of the sequences.
	 */
	public Collection<DrumSequence> getSequences() {
		return sequences;
	}

	/**
	 * @return the defined sequence with the given name or <code>null</code>.
	 */
	public DrumSequence getDrumSequenceByName(String name) {
		for (DrumSequence seq : sequenceDefinitions) {
			if (seq.getName().equals(name)) {
				return seq;
			}
		}
		return null;
	}

	/**
	 * The beats of the whole rhythm in play order.
	 */
	public Collection<DrumBeat> getAllBeats() {
		Collection<DrumBeat> ret = new ArrayList<DrumBeat>();
		for (DrumSequence seq : sequences) {
			ret.addAll(seq.getAllBeats());
		}
		return ret;
	}

	public int getBeatsPerPulse() {
		return beatsPerPulse;
	}

	public void setBeatsPerPulse(int beatsPerPulse) {
		this.beatsPerPulse = beatsPerPulse;
	}

	void validate() throws DrumSchemaFormatException {
		for (DrumSequence seq : sequenceDefinitions) {
			seq.validate();
		}
	}

	/**
	 * The schema's text form: the name line, one line per sequence definition and the line of
	 * sequence names in play order.
	 */
	@Override
	public String toString() {
		String linesep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder(name);
		sb.append(linesep);
		for (DrumSequence seq : sequenceDefinitions) {
			sb.append(seq.toString()).append(linesep);
		}
		for (DrumSequence seq : sequences) {
			sb.append(seq.getName()).append(' ');
		}
		return sb.toString().trim();
	}
}
