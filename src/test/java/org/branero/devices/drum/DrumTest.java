package org.branero.devices.drum;

import static org.branero.model.AudioTestSupport.command;
import static org.branero.model.AudioTestSupport.newSourceDevice;
import static org.branero.model.AudioTestSupport.read;
import static org.branero.model.AudioTestSupport.runCommandLine;
import static org.branero.model.AudioTestSupport.writeWave;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.sound.sampled.AudioFormat;

import org.branero.io.AudioDataReader;
import org.branero.model.AudioProject;
import org.branero.model.AudioTrack;
import org.branero.model.BinaryDataset;
import org.branero.model.BinaryFileDataset;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A kick (b) and a snare (s, at half level) in kit/, a text schema and an .h2song that both play
 * "b . b . s . . . | bs s b . s . . ." as rhythm Rock, eight beats to the bar at 4 pulses.
 */
public class DrumTest {

	private static final String ROCK = "b . b . s . . . bs s b . s . . .";
	/** 44100 frames/s at 300 BPM are 8820 frames per pulse, two beats each. */
	private static final int FRAMES_PER_BEAT = 4410;
	private static final int CLIP_FRAMES = 100;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void writeClipsAndSchemas() throws Exception {
		dir = tmp.newFolder("drums").getCanonicalFile();
		new File(dir, "kit").mkdir();
		writeWave(new File(dir, "kit/kick.wav"), 1, CLIP_FRAMES, i -> 1000 + i);
		writeWave(new File(dir, "kit/snare.wav"), 1, CLIP_FRAMES, i -> 4000 - 2 * i);
		write("rock.txt", "# the first rhythm is chosen first\nb = kit/kick.wav\ns = kit/snare.wav 0,5\nIntro\n01 | b s b s |\n01\n"
				+ "Rock\n01 | b . b . s . . . |\n02 | bs s b . s . . . |\n01 02\n");
		write("rock.h2song", song());
		// A rhythm needs its play order line before the next rhythm begins.
		write("empty.txt", "b = kit/kick.wav\nRock\n01 | b . |\nPop\n01 | b . |\n01\n");
	}

	@Test
	public void schemasChosenOnTheCommandLinePlayTheirRhythmAtTheBpm() throws Exception {
		String out = runCommandLine(dir, "n", "sp Drum", "c schema rock.txt", "c rhythm Rock", "c bpm 300", "n", "sp Drum", "c schema rock.h2song", "c bpm 300", "help");
		assertTrue(out, out.contains("    Schema <file> "));

		Iterator<AudioTrack> tracks = AudioProject.load(new File(dir, "drums.audio")).getAudioTracks().iterator();
		for (String schema : new String[] { "rock.txt", "rock.h2song" }) {
			DrumAudioDevice drum = (DrumAudioDevice) tracks.next().getSourceAudioDevice();
			assertEquals(schema, drum.getDrumSchemaFileName());
			assertEquals(16 * FRAMES_PER_BEAT, drum.getMaxFrame());
			// Silence follows the last beat.
			assertArrayEquals(schema, expected(ROCK + " . . . ."), render(drum, 20));
		}
	}

	@Test
	public void repeatPlaysTheRhythmAgain() throws Exception {
		DrumAudioDevice drum = drum("rock.txt");
		command(drum, "Rhythm", "Rock");
		command(drum, "BPM", "300");
		command(drum, "Repeat", "true");
		assertArrayEquals(expected(ROCK + " " + ROCK), render(drum, 32));
	}

	@Test
	public void anH2songPatternOfTripletsAndQuartersKeepsEachNoteOnItsOwnBeat() throws Exception {
		// Mixed holds six beats a bar (kick, -, snare, kick, snare, -), Straight four; both are
		// stretched to twelve, at 3 pulses of 4 beats
		write("mixed.h2song", song(pattern("Mixed", 0, 0, 64, 1, 96, 0, 128, 1) + pattern("Straight", 0, 0, 48, 0, 96, 0, 144, 0),
				"<group><patternID>Mixed</patternID></group><group><patternID>Straight</patternID></group>"));
		DrumAudioDevice drum = drum("mixed.h2song");
		command(drum, "BPM", "150");
		assertArrayEquals(expected("b . . . s . b . s . . . b . . b . . b . . b . ."), render(drum, 24));
	}

	@Test
	public void aSchemaChosenDuringPlaybackIsPlayed() throws Exception {
		DrumAudioDevice drum = drum("rock.txt");
		command(drum, "BPM", "300");
		AudioDataReader playing = reader(drum);
		command(drum, "Schema", "rock.h2song");
		assertArrayEquals(expected(ROCK), read(playing, 16 * FRAMES_PER_BEAT));
	}

	@Test
	public void faultySchemasAreReportedOnTheCommandLineAndNotTaken() throws Exception {
		write("zero.txt", "b = kit/kick.wav\nRock\n01 | |\n01\n");
		write("silent.h2song", song("", ""));
		String out = runCommandLine(dir, "n", "sp Drum", "c schema rock.h2song", "c schema empty.txt", "c schema zero.txt", "c schema silent.h2song");
		assertTrue(out, out.contains("DrumSchemaFormatException: No Rhythm sequence found for rhythm 'Rock'.\n"));
		assertTrue(out, out.contains("DrumSchemaFormatException: The number of beats must be a multiple of two and additionally a multiple of either three or four, but 0 beats were found in pattern (see '01 | |').\n"));
		assertTrue(out, out.contains("SAXException: The number of beats must be a multiple of two and additionally a multiple of either three or four, but 0 beats were found.\n"));
		// and no file of the folder is left open (where /proc lists the open files)
		File[] open = new File("/proc/self/fd").listFiles();
		for (File file : open == null ? new File[0] : open) {
			assertFalse(file.getCanonicalPath(), file.getCanonicalPath().startsWith(dir.getPath()));
		}
		DrumAudioDevice drum = (DrumAudioDevice) AudioProject.load(new File(dir, "drums.audio")).getAudioTracks().iterator().next().getSourceAudioDevice();
		assertEquals("rock.h2song", drum.getDrumSchemaFileName());
	}

	@Test
	public void theSchemaAndItsClipsAreBinaryDatasets() throws Exception {
		Set<File> files = new HashSet<File>();
		for (BinaryDataset dataset : drum("rock.txt").getAllBinaryDatasets()) {
			files.add(((BinaryFileDataset) dataset).getFile().getCanonicalFile());
		}
		assertEquals(Set.of(new File(dir, "rock.txt"), new File(dir, "kit/kick.wav"), new File(dir, "kit/snare.wav")), files);
	}

	/**
	 * A Drum device from the registry on a track of a new project in dir, with the schema chosen
	 * as the "Schema" command does.
	 */
	private DrumAudioDevice drum(String schema) throws Exception {
		AudioProject project = new AudioProject(dir.getCanonicalPath());
		DrumAudioDevice drum = (DrumAudioDevice) newSourceDevice("Drum");
		new AudioTrack(project).setSourceAudioDevice(drum);
		command(drum, "Schema", schema);
		return drum;
	}

	private static int[] render(DrumAudioDevice drum, int beats) throws Exception {
		return read(reader(drum), beats * FRAMES_PER_BEAT);
	}

	/** The reader as playback and mixdown create it. */
	private static AudioDataReader reader(DrumAudioDevice drum) {
		AudioFormat format = drum.getAudioProject().getAudioFormat();
		return drum.createAudioDataReader(format.getSampleRate(), format.getSampleSizeInBits(), null);
	}

	/**
	 * The clips summed at the start of their beats; the kick is 1000 + i at frame i of the clip, the
	 * snare (4000 - 2i) / 2.
	 */
	private static int[] expected(String beats) {
		String[] tokens = beats.split(" ");
		int[] ret = new int[tokens.length * FRAMES_PER_BEAT * 2];
		for (int beat = 0; beat < tokens.length; beat++) {
			for (int i = 0; i < CLIP_FRAMES; i++) {
				int sample = (tokens[beat].contains("b") ? 1000 + i : 0) + (tokens[beat].contains("s") ? 2000 - i : 0);
				ret[2 * (beat * FRAMES_PER_BEAT + i)] = sample;
				ret[2 * (beat * FRAMES_PER_BEAT + i) + 1] = sample;
			}
		}
		return ret;
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Pattern 1 (k k s . on a quarter grid, stretched to eighths), Fill (s s on eighths), played as
	 * Pattern 1, then Pattern 1 with Fill.
	 */
	private static String song() {
		return song(pattern("Pattern 1", 0, 0, 48, 0, 96, 1) + pattern("Fill", 0, 1, 24, 1),
				"<group><patternID>Pattern 1</patternID></group><group><patternID>Pattern 1</patternID><patternID>Fill</patternID></group>");
	}

	private static String song(String patterns, String groups) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<song><bpm>300</bpm><name>Rock</name><instrumentList>"
				+ "<instrument><id>0</id><drumkit>kit</drumkit><filename>kick.wav</filename></instrument>"
				+ "<instrument><id>1</id><drumkit>kit</drumkit><filename>snare.wav</filename><gain>0.5</gain></instrument>"
				+ "</instrumentList><patternList>" + patterns + "</patternList><patternSequence>" + groups + "</patternSequence></song>\n";
	}

	/** A pattern of 192 ticks; the notes as pairs of position and instrument (0 kick, 1 snare). */
	private static String pattern(String name, int... notes) {
		StringBuilder ret = new StringBuilder("<pattern><name>" + name + "</name><size>192</size><noteList>");
		for (int i = 0; i < notes.length; i += 2) {
			ret.append(String.format("<note><position>%d</position><instrument>%d</instrument></note>", notes[i], notes[i + 1]));
		}
		return ret.append("</noteList></pattern>").toString();
	}
}
