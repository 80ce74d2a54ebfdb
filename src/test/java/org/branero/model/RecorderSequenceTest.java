/*
 * Checks how a Recorder plays raw files placed at frame offsets on its track: overlapping files,
 * the take list model, and moving and converting files. Each test builds a project in a temporary
 * folder, writes raw files with AudioTestSupport, attaches them to a recorder, and sends commands
 * by name. It then reads the result back through the recorder's own reader or a raw file reader
 * and compares frame ranges with assertFrames.
 */
package org.branero.model;

import static org.branero.model.AudioTestSupport.addFile;
import static org.branero.model.AudioTestSupport.addRecorder;
import static org.branero.model.AudioTestSupport.assertFrames;
import static org.branero.model.AudioTestSupport.command;
import static org.branero.model.AudioTestSupport.newSourceDevice;
import static org.branero.model.AudioTestSupport.read;
import static org.branero.model.AudioTestSupport.writeRaw;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import org.branero.devices.recording.RecordingAudioDevice;
import org.branero.devices.recording.RecordingAudioDeviceSequenceComboboxModel;
import org.branero.io.RawFileAudioDataReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecorderSequenceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theLaterFileOfASequencePlaysWhereTwoFilesOverlap() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		AudioTrack track = new AudioTrack(project);
		AudioFormat format = project.getAudioFormat();
		// writeRaw takes a frame count and the two values every frame holds, as in 1000 frames of
		// 1000/-1000.
		File first = writeRaw(folder.newFile("first.raw"), format, 1000, 1000, -1000);
		File later = writeRaw(folder.newFile("later.raw"), format, 1000, 3000, -3000);
		SourceAudioDevice recorder = addRecorder(track, true, first, 0);
		// Placed at frame 500, the later file spans frames 500 to 1500 and covers the second half
		// of the first file.
		addFile(recorder, later, 500);

		// The project ends where the later file ends: 500 + 1000 = 1500.
		assertEquals(1500, project.getMaxFrame());
		int[] audio = read(recorder.createAudioDataReader(project.getFrameRate(), project.getSampleSizeInBits(), null), 1600);
		assertFrames(audio, 0, 500, 1000, -1000);
		assertFrames(audio, 500, 1500, 3000, -3000);
		// Past the end of every file the reader yields silence rather than stopping short.
		assertFrames(audio, 1500, 1600, 0, 0);
	}

	/**
	 * The later two files overlap each other, and together they mask the second half of the first:
	 * the take list shows the two seconds that play, not 1.5.
	 */
	@Test
	public void theTakeListCountsFramesMaskedByTwoLaterFilesOnce() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		AudioFormat format = project.getAudioFormat();
		// File a spans frames 0 to 88200, b spans 22050 to 66150, and c spans 44100 to 88200.
		SourceAudioDevice recorder = addRecorder(new AudioTrack(project), true, writeRaw(folder.newFile("a.raw"), format, 88200, 1, 1), 0);
		addFile(recorder, writeRaw(folder.newFile("b.raw"), format, 44100, 2, 2), 22050);
		// File b and file c overlap each other on frames 44100 to 66150. Adding up the frames each
		// one masks would count those 22050 frames twice.
		addFile(recorder, writeRaw(folder.newFile("c.raw"), format, 44100, 3, 3), 44100);

		ComboBoxModel<?> takes = new RecordingAudioDeviceSequenceComboboxModel((RecordingAudioDevice) recorder);

		// The union of all three files is 88200 frames, which is two seconds at the project's
		// 44100 frames per second.
		assertEquals("00:02", takes.getElementAt(0).toString());
	}

	@Test
	public void aTakeListWhoseSelectionIsClearedKeepsTheActiveTake() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		File file = writeRaw(folder.newFile("take.raw"), project.getAudioFormat(), 1000, 5, 5);
		RecordingAudioDevice recorder = (RecordingAudioDevice) addRecorder(new AudioTrack(project), false, file, 0);
		JComboBox<?> takes = new JComboBox<>(new RecordingAudioDeviceSequenceComboboxModel(recorder));

		// An index of -1 asks the model to select nothing. The model keeps the active take
		// instead, so the first entry stays selected.
		takes.setSelectedIndex(-1);

		assertEquals(takes.getItemAt(0), takes.getSelectedItem());
	}

	@Test
	public void aFileMovedToItsOwnTrackStaysThere() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		File file = writeRaw(folder.newFile("take.raw"), project.getAudioFormat(), 1000, 5, 5);
		SourceAudioDevice recorder = addRecorder(new AudioTrack(project), false, file, 0);

		// The project has a single track, so target "1" can only be the track that already holds
		// the file.
		command(recorder, "MoveFile", "1");

		assertEquals(1000, recorder.getMaxFrame());
	}

	@Test
	public void moveFileWithoutAnActiveFileLeavesTheTargetTrackAsItWas() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		SourceAudioDevice empty = newSourceDevice("Recorder");
		new AudioTrack(project).setSourceAudioDevice(empty);
		File file = writeRaw(folder.newFile("take.raw"), project.getAudioFormat(), 1000, 5, 5);
		SourceAudioDevice recorder = addRecorder(new AudioTrack(project), false, file, 0);

		// The empty device is on the first track created and the recorder on the second. The
		// command therefore targets the recorder's own track, and its 1000 frames must be left
		// untouched.
		command(empty, "MoveFile", "2");

		assertEquals(1000, recorder.getMaxFrame());
	}

	/**
	 * A file played 100 frames late is converted (to mono, the Recorder's default) with the 100
	 * frames of silence in front, read in several blocks, and still plays 100 frames late.
	 */
	@Test
	public void aFileConvertedWithALatencyGetsTheSilenceOnceInFront() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		File file = writeRaw(folder.newFile("take.raw"), project.getAudioFormat(), 5000, 7, 9);
		SourceAudioDevice recorder = addRecorder(new AudioTrack(project), false, file, 0);
		// With a latency of 100, the file plays from frame 100.
		command(recorder, "Latency", "100");

		// The conversion writes the 100 frames of silence into the file itself.
		command(recorder, "ConvertFile", null);

		int[] audio = read(new RawFileAudioDataReader(file), 5200);
		assertFrames(audio, 0, 100, 0, 0);
		// The converted data is mono: each frame holds 8, the mean of 7 and 9.
		assertFrames(audio, 100, 5100, 8, 8);
		assertFrames(audio, 5100, 5200, 0, 0);
		// Playback still starts at frame 100, which shows the latency is not applied a second time
		// on top of the silence in the file.
		int[] played = read(recorder.createAudioDataReader(project.getFrameRate(), project.getSampleSizeInBits(), null), 5200);
		assertFrames(played, 0, 100, 0, 0);
		assertFrames(played, 100, 5100, 8, 8);
	}

	@Test
	public void aMonoTakeConvertedToStereoKeepsItsLengthAndSamples() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		// The file is written in a mono 16-bit format of its own rather than the project format,
		// so the conversion must change the channel count.
		File file = writeRaw(folder.newFile("take.raw"), new AudioFormat(44100, 16, 1, true, true), 1000, 3000, 3000);
		SourceAudioDevice recorder = addRecorder(new AudioTrack(project), false, file, 0);

		command(recorder, "AudioChannel", "Stereo");
		command(recorder, "ConvertFile", null);

		assertEquals(1000, recorder.getMaxFrame());
		// Both channels carry the mono value of 3000, and the take still ends at frame 1000.
		int[] audio = read(recorder.createAudioDataReader(project.getFrameRate(), project.getSampleSizeInBits(), null), 1100);
		assertFrames(audio, 0, 1000, 3000, 3000);
		assertFrames(audio, 1000, 1100, 0, 0);
	}
}
