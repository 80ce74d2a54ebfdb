/*
 * Named sequence of drum patterns, built by the schema parser from one sequence line and later
 * checked by validate and written back by toString in the same "name |pattern|pattern|" syntax.
 */
package org.branero.devices.drum;

import java.util.ArrayList;
import java.util.Collection;

public class DrumSequence {

	private final String name;
	private final Collection<DrumPattern> patterns = new ArrayList<DrumPattern>();

	public DrumSequence(String name) {
		this.name = name;
	}

	public Collection<DrumPattern> getPatterns() {
		return patterns;
	}

	/**
	 * Builds a new list on each call, flattening beats in pattern order.
	 */
	public Collection<DrumBeat> getAllBeats() {
		Collection<DrumBeat> ret = new ArrayList<DrumBeat>();
		for (DrumPattern pattern : patterns) {
			ret.addAll(pattern.getBeats());
		}
		return ret;
	}

	public String getName() {
		return name;
	}

	/**
	 * Needs a name and at least one pattern, and appends this sequence's name to any pattern error
	 * message.
	 */
	void validate() throws DrumSchemaFormatException {
		if (name == null) {
			throw new DrumSchemaFormatException("The drum sequence must have an identifier (i.e. '01' for a sequence definition like 01 | b c . c s c . c | b bc b c s c . c |)");
		}
		if (patterns.isEmpty()) {
			throw new DrumSchemaFormatException("The drum sequence '" + name + "' has no patterns");
		}
		for (DrumPattern pattern : patterns) {
			try {
				pattern.validate();
			} catch (DrumSchemaFormatException ex) {
				throw new DrumSchemaFormatException(ex.getMessage() + " at sequence '" + name + "'");
			}
		}
	}

	@Override
	public String toString() {
		// String.valueOf prints a null name as "null" instead of failing.
		StringBuilder sb = new StringBuilder(String.valueOf(name));
		sb.append(' ');
		sb.append('|');
		for (DrumPattern pattern : patterns) {
			sb.append(pattern.toString());
			sb.append('|');
		}
		return sb.toString();
	}
	
}
