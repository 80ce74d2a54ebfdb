/*
 * Parses a line-based drum schema text into clips and rhythms and holds the result. readDrumSchema
 * reads clip definitions, rhythm names, sequence lines of beat patterns and lines giving a
 * rhythm's play order, builds DrumClip, DrumRhythm, DrumSequence, DrumPattern, DrumBeat and
 * DrumHit objects, and then calls validate. Clip files are resolved through searchClipFile against
 * the given search paths. The role of a line depends on what came before it: sequences need a
 * current rhythm, beat hits match only clips already defined, and play order lines only name
 * sequences already defined.
 */
package org.branero.devices.drum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.UnsupportedAudioFileException;

public class DrumSchema  {

	/**
	 * Keeps insertion order; keys stay unique because the parser rejects a repeated clip key
	 * before adding.
	 */
	private final Collection<DrumClip> clips = new LinkedHashSet<DrumClip>();
	private final Collection<DrumRhythm> rhythms = new LinkedHashSet<DrumRhythm>();
	private long lastModified; 
	
	public Collection<DrumClip> getClips() {
		return clips;
	}
	public Collection<DrumRhythm> getRhythms() {
		return rhythms;
	}

	Collection<String> getDrumRhythmNames() {
		Collection<String> ret = new LinkedHashSet<String>();
		for (DrumRhythm drumRhythm : rhythms) {
			ret.add(drumRhythm.getName());
		}
		return ret;
	}

	/**
	 * Linear search by name that throws instead of returning false, so check hasDrumRhythm first
	 * when the name may be absent.
	 */
	public DrumRhythm getDrumRhythmByName(String name) {
		for (DrumRhythm ret : rhythms) {
			if (ret.getName().equals(name)) {
				return ret;
			}
		}
		throw new IllegalArgumentException("The drum rhythm '" + name + "' does not exist.");
	}

	public boolean hasDrumRhythm(String name) {
		for (DrumRhythm ret : rhythms) {
			if (ret.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when no clip has this name; the parser relies on that to detect duplicate keys.
	 */
	public DrumClip getDrumClip(String name) {
		for (DrumClip clip : clips) {
			if (clip.getName().equals(name)) {
				return clip;
			}
		}
		return null;
	}
	
	/**
	 * Requires at least one clip and one rhythm, then leaves the finer checks to each DrumRhythm.
	 */
	void validate() throws DrumSchemaFormatException {
		if (clips.isEmpty()) {
			throw new DrumSchemaFormatException("The drum schema has no clips.");
		}
		if (rhythms.isEmpty()) {
			throw new DrumSchemaFormatException("The drum schema has no rhythms.");
		}
		for (DrumRhythm rhythm : rhythms) {
			rhythm.validate();
		}
	}

	@Override
	public String toString() {
		// Layout: one clip per line, a blank line, then each rhythm followed by two blank lines.
		String linesep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		
		for (DrumClip clip : clips) {
			sb.append(clip.toString()).append(linesep);
		}
		sb.append(linesep);
		
		for (DrumRhythm rhythm : rhythms) {
			sb.append(rhythm.toString()).append(linesep).append(linesep).append(linesep);
		}
		
		return sb.toString();
	}

	/**
	 * Skips blank lines and lines starting with #, and closes the given reader through the
	 * BufferedReader once all lines are read.
	 */
	public static DrumSchema readDrumSchema(Reader reader, File... clipSearchPaths) throws IOException, DrumSchemaFormatException, UnsupportedAudioFileException {
		
		// clip definitions: "key = file" with an optional trailing level
		Pattern clipPattern = Pattern.compile("^\\s*(\\S+)\\s*=\\s*(\\S.*\\S)\\s*$");
		// Tried before clipPattern, because a line with a level also matches the plain pattern and
		// would keep the level inside the file name. Example: 'b = kick.wav 0,8' gives key b, file
		// kick.wav and level 0,8.
		Pattern clipLevelPattern = Pattern.compile("^\\s*(\\S+)\\s*=\\s*(\\S.*\\S)\\s*(\\d[,\\.]\\d+)\\s*$");
		
		// sequence definitions: "name | pattern | pattern |"
		Pattern sequencePattern = Pattern.compile("^\\s*(\\S+)\\s*\\|(.*)\\|\\s*$");
		
		DrumSchema ret = new DrumSchema();
		BufferedReader br = new BufferedReader(reader);
		String line;

		// Parser state: the rhythm being built, the beat count each of its patterns must have, and
		// its pulse; a null pulse means the next pattern fixes both.
		DrumRhythm rhythm = null;
		Integer beatsPerPattern = null;
		Integer pulse = null;
		
		while ((line = br.readLine()) != null) {
			line = line.trim();
			
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}

			Matcher m;
			// m keeps whichever matcher succeeded, so groupCount below is 3 for the level form and
			// 2 for the plain form.
			if ((m = clipLevelPattern.matcher(line)).matches() || (m = clipPattern.matcher(line)).matches()) {
				
				String clipKey = m.group(1);
				if (ret.getDrumClip(clipKey) != null) {
					throw new DrumSchemaFormatException("Clip '" + clipKey + "' is already defined (see '" + line + "').");
				}
				String declaredClipFileNameOrPath = m.group(2);
				File clipFile = searchClipFile(declaredClipFileNameOrPath, clipSearchPaths);
				DrumClip clip;
				if (m.groupCount() == 3) {
					// Accepts either a comma or a dot as the decimal separator.
					String levelStr = m.group(3).replace(',', '.');
					float level = Float.parseFloat(levelStr);
					clip = new DrumClip(clipKey, clipFile, level);
				} else {
					clip = new DrumClip(clipKey, clipFile);
				}
				ret.getClips().add(clip);
			} else if ((m = sequencePattern.matcher(line)).matches()) {
				
				String sequenceName = m.group(1);
				String patternDefinitions = m.group(2);
				
				// A sequence line before any rhythm name is an error.
				if (rhythm == null) {
					throw new DrumSchemaFormatException("No Rhythm Name defined for sequence '" + line + "'.");
				}
				DrumSequence seq = rhythm.getDrumSequenceByName(sequenceName);
				if (seq != null) {
					throw new DrumSchemaFormatException("Sequence '" + sequenceName + "' is already defined for rhythm '" + rhythm.getName() + "' (see '" + line + "').");
				}
				seq = new DrumSequence(sequenceName);
				rhythm.getSequenceDefinitions().add(seq);
				
				// Each |-separated segment is one pattern; beats inside it are space-separated
				// tokens, and the empty tokens left by repeated spaces are dropped.
				String[] patternDefs = patternDefinitions.split("\\|");
					
				for (String patternDef : patternDefs) {
					
					DrumPattern pattern = new DrumPattern();
					seq.getPatterns().add(pattern);
					
					List<String> beatDefList = new LinkedList<String>();
					String[] beatDefs = patternDef.split(" ");
					for (String beatDef : beatDefs) {
						if (!beatDef.trim().isEmpty()) {
							beatDefList.add(beatDef);
						}
					}
					
					int beatCount = beatDefList.size();
					// The first pattern of a rhythm fixes the pulse and beats per pulse. Example:
					// 12 beats halve to 6 and then 3, giving pulse 3 and 4 beats per pulse; 8
					// beats give pulse 4 with 2 per pulse; 10 beats reach 2.5 and are rejected, as
					// are 0 beats.
					if (pulse == null) {
						// halve the beat count until it is at most 4; a fraction or no beat means an unsupported beat count
						float calcPulse = beatCount;
						while (calcPulse > 4) {
							calcPulse *= 0.5;
						}
						if ((int)calcPulse != calcPulse || calcPulse == 0) {
							throw new DrumSchemaFormatException("The number of beats must be a multiple of two and additionally a multiple of either three or four, but " + beatCount + " beats were found in pattern (see '" + line + "').");
						}
						pulse = (int) calcPulse;
						rhythm.setBeatsPerPulse(beatCount / pulse);
						beatsPerPattern = beatCount;
					} 
					
					// Each later pattern of the same rhythm must have exactly that beat count.
					if (beatCount != beatsPerPattern) {
						throw new DrumSchemaFormatException("The number of beats per pattern must be " + beatsPerPattern + " (see '" + line + "').");
					}
					
					for (String beatDef : beatDefList) {
						DrumBeat beat = new DrumBeat();
						pattern.getBeats().add(beat);
						
						// Adds a hit for each defined clip whose key occurs anywhere in the token,
						// so 'bc' yields hits for clips b and c, and '.' yields none. Only clips
						// defined above this line are seen.
						for (DrumClip clip : ret.getClips()) {
							String clipKey = clip.getName();
							if (beatDef.contains(clipKey)) {
								DrumHit hit = new DrumHit(clipKey);
								beat.getHits().add(hit);
							}
						}
					}
				}
			} else {
				// either a line of sequence names for the current rhythm or the name of a new rhythm
				Collection<DrumSequence> drumSequences = parseDrumSequences(line, rhythm);
				// A non-null result means every word named a sequence of the current rhythm, so
				// the line extends its play order; otherwise the whole line becomes the name of a
				// new rhythm.
				if (rhythm != null && drumSequences != null) {
					if (drumSequences.isEmpty()) {
						throw new DrumSchemaFormatException("No Rhythm sequence found for rhythm '" + rhythm.getName() + "'.");
					} else {
						rhythm.getSequences().addAll(drumSequences);
					}
				} else {
					// Before a new rhythm starts, the previous one must already have a play order.
					if (rhythm != null && rhythm.getSequences().isEmpty()) {
						throw new DrumSchemaFormatException("No Rhythm sequence found for rhythm '" + rhythm.getName() + "'.");
					}
					
					rhythm = new DrumRhythm(line);
					// Reset so that the new rhythm's first pattern fixes its own beat count and
					// pulse.
					pulse = null;
					ret.getRhythms().add(rhythm);
				}
			}
		}
		br.close();
		
		// Validation runs only after all lines are read, so the schema is checked as a whole.
		ret.validate();

		return ret;
	}

	/**
	 * Returns null when there is no rhythm or when any word is not a sequence already defined for
	 * it; otherwise returns the sequences in line order, repeats included.
	 */
	private static Collection<DrumSequence> parseDrumSequences(String line, DrumRhythm rhythm) {
		if (line.trim().isEmpty()) {
			return null;
		}

		if (rhythm == null) {
			return null;
		}

		String[] sequenceNames = line.split(" ");
		
		Collection<DrumSequence> ret = new ArrayList<DrumSequence>();
		
		for (String sequenceName : sequenceNames) {
			if (!sequenceName.trim().isEmpty()) {
				DrumSequence seq = rhythm.getDrumSequenceByName(sequenceName);
				if (seq == null) {
					return null;
				} else {
					ret.add(seq);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Tries the declared path first, then for each search path in order the path joined with the
	 * declared value and then with the bare file name; the first readable file wins. Example:
	 * 'kits/kick.wav' with search path /x tries /x/kits/kick.wav, then /x/kick.wav.
	 */
	static File searchClipFile(String declaredClipFileNameOrPath, File... clipSearchPaths) throws FileNotFoundException {
		File clipFile = new File(declaredClipFileNameOrPath);
		String clipFileName = clipFile.getName();
		if (!clipFile.exists() || !clipFile.canRead()) {
			String filesep = System.getProperty("file.separator");
			
			for (File clipSearchPath : clipSearchPaths) {
				String searchPath = clipSearchPath.getPath() + filesep;
				clipFile = new File(searchPath + declaredClipFileNameOrPath);
				if (clipFile.exists() && clipFile.canRead()) {
					break;
				}
				clipFile = new File(searchPath + clipFileName);
				if (clipFile.exists() && clipFile.canRead()) {
					break;
				}
			}
			
			// Also reached when there are no search paths, so an unreadable declared file fails
			// here.
			if (! (clipFile.exists() && clipFile.canRead())) {
				throw new FileNotFoundException("Clip '" + declaredClipFileNameOrPath + "' can not be found.");
			}
		}
		
		return clipFile;
	}


	/**
	 * Timestamp held for callers; parsing neither sets nor reads it.
	 */
	public long getLastModified() {
		return lastModified;
	}


	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

}
