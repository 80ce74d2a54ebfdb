/*
 * Mixes a two-track project down and checks the result. The @Before method places two Recorder
 * tracks that overlap on frames 1000 to 3000. The tests check the written WAVE file's format,
 * length and clipped samples, that a disabled track drops out of both the sound and the length,
 * and that the mixdown file filter accepts folders.
 */
package org.branero.ui;

import static org.branero.model.AudioTestSupport.addRecorder;
import static org.branero.model.AudioTestSupport.assertFrames;
import static org.branero.model.AudioTestSupport.read;
import static org.branero.model.AudioTestSupport.writeRaw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.branero.model.AudioProject;
import org.branero.model.AudioTrack;
import org.branero.ui.ProjectMixdown.AudioFileFormatType;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectMixdownTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AudioProject project;
	private AudioTrack second;

	/**
	 * Two Recorder tracks: 3000 frames of 30000/-30000 from frame 0, and 2500 frames of 5000/-5000
	 * from frame 1000, whose sum is past the 16-bit range.
	 */
	@Before
	public void createProject() throws Exception {
		project = new AudioProject(folder.getRoot().getAbsolutePath());
		AudioFormat format = project.getAudioFormat();
		addRecorder(new AudioTrack(project), false, writeRaw(folder.newFile("a.raw"), format, 3000, 30000, -30000), 0);
		second = new AudioTrack(project);
		// The second take starts at frame 1000 and runs for 2500 frames, ending at 3500, which is
		// past the first track's 3000.
		addRecorder(second, false, writeRaw(folder.newFile("b.raw"), format, 2500, 5000, -5000), 1000);
	}

	@Test
	public void theClippedMixIsWrittenToAWaveFile() throws Exception {
		File file = new ProjectMixdown(project).createMixdown(new File(folder.getRoot(), "mix.wav"), AudioFileFormatType.Wave, 0, -1);

		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		AudioFormat format = in.getFormat();
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
		assertEquals(2, format.getChannels());
		assertEquals(16, format.getSampleSizeInBits());
		assertEquals(44100, format.getSampleRate(), 0);
		// The mix runs to the end of the later track, 1000 + 2500 = 3500 frames.
		assertEquals(3500, in.getFrameLength());
		byte[] bytes = in.readAllBytes();
		in.close();
		// Each frame takes 4 bytes: 2 channels of 16 bits.
		assertEquals(3500 * 4, bytes.length);
		int[] samples = new int[3500 * 2];
		for (int i = 0; i < samples.length; i++) {
			// The byte order follows the written format. The high byte is sign-extended by the
			// shift, and the low byte is masked to stay unsigned.
			byte high = bytes[format.isBigEndian() ? 2 * i : 2 * i + 1];
			byte low = bytes[format.isBigEndian() ? 2 * i + 1 : 2 * i];
			samples[i] = high << 8 | (low & 0xff);
		}
		assertFrames(samples, 0, 1000, 30000, -30000);
		// The overlap sums to 35000 and -35000, which clip to 32767 and -32768.
		assertFrames(samples, 1000, 3000, 32767, -32768);
		assertFrames(samples, 3000, 3500, 5000, -5000);
	}

	/**
	 * A disabled track neither sounds nor lengthens the mix.
	 */
	@Test
	public void aDisabledTrackIsSilentInTheMix() throws Exception {
		second.setEnabled(false);
		// With the second track disabled, the project length falls from 3500 to 3000.
		assertEquals(3000, project.getMaxFrame());
		int[] mix = read(new ProjectMixdown(project).createAudioDataReader(), 3500);
		assertFrames(mix, 0, 3000, 30000, -30000);
		// Frames 3000 to 3500 would hold 5000/-5000 if the disabled track still sounded.
		assertFrames(mix, 3000, 3500, 0, 0);
	}

	/**
	 * The mixdown file chooser lists folders, so the user can move through them.
	 */
	@Test
	public void theFileFilterAcceptsFolders() {
		assertTrue(ProjectMixdown.createFileFilter().accept(folder.getRoot()));
	}
}
