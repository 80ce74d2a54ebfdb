/*
 * Runs real recordings and playbacks through a PerformanceManager for one Recorder track and
 * checks the samples that end up in files. record points the soundcard.capture property at a
 * looped WAV ramp, arms the track, runs the manager for a given time and returns the one new
 * AudioFile. play points soundcard.playback at an empty file, waits until the listener has seen
 * Finished, and decodes the file as 16-bit big-endian samples. Expected samples are shifted by the
 * mixer's system latency in frames, and record clears the events list so that play waits for its
 * own Finished.
 */
package org.branero.model;

import static org.branero.model.AudioTestSupport.command;
import static org.branero.model.AudioTestSupport.newChainableDevice;
import static org.branero.model.AudioTestSupport.newSourceDevice;
import static org.branero.model.AudioTestSupport.readAll;
import static org.branero.model.AudioTestSupport.writeWave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntUnaryOperator;

import org.branero.devices.recording.AudioFile;
import org.branero.io.RawFileAudioDataReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Records, plays back and monitors a project through PerformanceManager as CliAudioRecorder drives
 * it, on the stand-in sound card of stubs/: the capture line delivers a sound file written here and
 * the playback line writes what it plays to a file.
 */
public class PerformanceManagerTest {

	private static final int RATE = 44100;
	/**
	 * The capture file is a ramp of this many frames, 1000 up to 20999 on both channels, looped by
	 * the capture line; no two recorded frames in a row can follow each other by chance.
	 */
	private static final int RAMP = 20000;
	/**
	 * About 0.501: -6 dB as a linear factor, 10 to the power -6/20.
	 */
	private static final float MINUS_6_DB = (float) Math.pow(10, -6 / 20.0f);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AudioProject project;
	private AudioTrack track;
	private PerformanceManager performanceManager;
	/**
	 * The listener writes to this list from the manager's threads while play polls it on the test
	 * thread. CopyOnWriteArrayList lets contains iterate while add runs, without a
	 * ConcurrentModificationException.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		project = new AudioProject(folder.getRoot().getAbsolutePath());
		track = project.addNewAudioTrack((AudioProject) null);
		track.setSourceAudioDevice(newSourceDevice("Recorder"));
		performanceManager = new PerformanceManager(project);
		performanceManager.addPerformanceListener(new PerformanceListener() {
			@Override
			public void performanceStarted() {
				events.add("Started");
			}
			@Override
			public void performanceUpdated() {
				events.add("Updated");
			}
			@Override
			public void performanceStopped() {
				events.add("Stopped");
			}
			@Override
			public void performanceFinished() {
				events.add("Finished");
			}
		});
	}

	/**
	 * Stops any running performance and clears both system properties, so a file set by one test
	 * is not used by the next.
	 */
	@After
	public void tearDown() throws Exception {
		performanceManager.stop();
		track.unselectForRecording();
		System.clearProperty("soundcard.capture");
		System.clearProperty("soundcard.playback");
	}

	@Test
	public void recordingWritesTheCapturedSamplesToARawFileAtTheStartPosition() throws Exception {
		// Recording starts at frame 4410, a tenth of a second in, and runs for about 0.6 s.
		AudioFile take = record(ramp(), 4410, 600);

		assertFalse(track.isSelectedForRecording());
		assertFalse(performanceManager.isRunning());
		assertEquals(4410, take.getFrameOffset());
		int[] samples = readAll(new RawFileAudioDataReader(take.getFile()));
		// More than a third of a second, 14700 frames, has to have been written.
		assertTrue("recorded frames: " + samples.length / 2, samples.length / 2 > RATE / 3);
		assertRamp(samples, 0, samples.length / 2);
	}

	@Test
	public void playbackWritesTheTrackThroughItsVolumeToThePlaybackLine() throws Exception {
		AudioFile take = record(ramp(), 0, 600);
		command(addVolume(track.getPlaybackAudioDeviceChain()), "Level", "-6");

		int[] played = play(0);

		int[] recorded = readAll(new RawFileAudioDataReader(take.getFile()));
		int latency = AudioMixer.getInstance().getSystemLatencyInFrames();
		assertEquals(recorded.length / 2, played.length / 2);
		for (int i = 0; i < played.length; i++) {
			// With a latency of L frames, played sample i matches recorded sample i + 2L, and past
			// the end of the recording the line gets 0. The delta of 1 allows for rounding of the
			// gain.
			int expected = i + 2 * latency < recorded.length ? (int) (recorded[i + 2 * latency] * MINUS_6_DB) : 0;
			assertEquals("sample " + i, expected, played[i], 1);
		}
	}

	@Test
	public void punchInMasksTheFirstTakeFromItsStartOnly() throws Exception {
		command(track.getSourceAudioDevice(), "SequenceCreationPolicy", "SameAudioFileSequence");
		AudioFile first = record(ramp(), 0, 900);
		// 11025 frames, a quarter of a second into the first take.
		int punchIn = RATE / 4;
		AudioFile second = record(frame -> -5000, punchIn, 250);

		int[] mix = readAll(track.getSourceAudioDevice().createAudioDataReader(RATE, 16, null));
		int latency = AudioMixer.getInstance().getSystemLatencyInFrames();
		// Frames from punchIn up to end hold the second take's -5000. The latency frames that
		// follow end, where the takes meet, are left unchecked.
		int end = punchIn + (int) second.getFrameLength() - latency;
		assertRamp(mix, 0, punchIn);
		for (int i = punchIn; i < end; i++) {
			assertEquals("frame " + i, -5000, mix[2 * i]);
		}
		// The first take must run on at least 4410 frames, a tenth of a second, past the unchecked
		// gap, so the ramp after the punch-in is really tested.
		assertTrue(first.getFrameLength() - latency > end + latency + RATE / 10);
		// After the gap, the mix follows the first take's ramp again without a jump, up to the
		// first take's length less the latency.
		assertRamp(mix, end + latency, (int) first.getFrameLength() - latency);
	}

	@Test
	public void monitoringPlaysTheDeviceOutputAndNullGoesBackToTheMix() throws Exception {
		AudioFile take = record(ramp(), 0, 600);
		ChainableAudioDevice volume = addVolume(track.getPlaybackAudioDeviceChain());
		// The master chain roughly halves the mix, so only samples monitored at the track's Volume
		// match the recording exactly.
		command(addVolume(project.getMasterAudioDeviceChain()), "Level", "-6");
		performanceManager.setMonitoredAudioDevice(volume);
		// The playback thread fires an update after each block it writes.
		performanceManager.addPerformanceListener(new PerformanceAdapter() {
			// Counts updates for this listener only; on the tenth update, monitoring is cleared
			// from within the update call itself.
			int updates;
			@Override
			public void performanceUpdated() {
				if (++updates == 10) {
					performanceManager.setMonitoredAudioDevice(null);
				}
			}
		});

		int[] played = play(0);

		int[] recorded = readAll(new RawFileAudioDataReader(take.getFile()));
		int latency = AudioMixer.getInstance().getSystemLatencyInFrames();
		int i = 0;
		// Counts the leading samples that equal the recording; the first sample that went through
		// the master chain stops the count.
		for (; i + 2 * latency < recorded.length && played[i] == recorded[i + 2 * latency]; i++);
		// Exactly ten blocks were monitored, so clearing the monitor takes effect from the next
		// block on.
		assertEquals(10 * AudioMixer.getInstance().getPlaybackBufferSizeInSamples(), i);
	}

	@Test
	public void disablingTheMonitoredDeviceAfterAPlaybackStartedEndsMonitoring() throws Exception {
		ChainableAudioDevice volume = addVolume(track.getPlaybackAudioDeviceChain());
		performanceManager.setMonitoredAudioDevice(volume);
		// The playback has already finished here, yet the monitor setting still has to follow the
		// device.
		play(0);

		// Disabling the device alone drops it as the monitored device.
		volume.setEnabled(false);

		assertNull(performanceManager.getMonitoredAudioDevice());
	}

	@Test
	public void playbackFiresItsEventsInOrderAndEndsAtTheEndOfTheProject() throws Exception {
		record(ramp(), 0, 700);
		long end = project.getMaxFrame();
		// More than 0.55 s, 24255 frames, so playing from 17640 (0.4 s) leaves more than 6615
		// frames.
		assertTrue(end > RATE / 2 + RATE / 20);

		int[] played = play(RATE / 2 - RATE / 10);

		// Playback runs from 17640 to the project's end and no further.
		assertEquals(end - (RATE / 2 - RATE / 10), played.length / 2);
		// The project's position follows in half-second steps.
		assertTrue(project.getFramePosition() >= RATE / 2 && project.getFramePosition() <= end);
		List<String> order = new ArrayList<String>();
		for (String event : events) {
			// Collapses runs of the same event, so Started, Updated, Updated, Stopped, Finished
			// becomes Started, Updated, Stopped, Finished.
			if (order.isEmpty() || !order.get(order.size() - 1).equals(event)) {
				order.add(event);
			}
		}
		assertEquals(Arrays.asList("Started", "Updated", "Stopped", "Finished"), order);
	}

	/**
	 * Arms the track, records from the given position for about the given time, then stops and
	 * disarms it, as CliAudioRecorder's "r" command and Enter do.
	 */
	private AudioFile record(IntUnaryOperator signal, long framePosition, long millis) throws Exception {
		// The capture line reads this WAV of RAMP stereo frames. The nanoTime suffix gives each
		// call its own name, because TemporaryFolder.newFile refuses a name that already exists.
		System.setProperty("soundcard.capture", writeWave(folder.newFile("capture" + System.nanoTime() + ".wav"), 2, RAMP, signal).getPath());
		// Datasets before and after the recording are compared to find the one file it made.
		List<Object> before = new ArrayList<Object>(track.getAllBinaryDatasets());
		track.selectForRecording();
		project.setFramePosition(framePosition);
		performanceManager.start();
		assertTrue(performanceManager.isRecording());
		Thread.sleep(millis);
		performanceManager.stop();
		track.unselectForRecording();
		List<Object> after = new ArrayList<Object>(track.getAllBinaryDatasets());
		after.removeAll(before);
		assertEquals(1, after.size());
		// Events from the recording are dropped so that play waits for a Finished of its own.
		events.clear();
		return (AudioFile) after.get(0);
	}

	/**
	 * Plays from the given position until the playback ends by itself; returns the samples the
	 * playback line received.
	 */
	private int[] play(long framePosition) throws Exception {
		File playbackFile = folder.newFile();
		System.setProperty("soundcard.playback", playbackFile.getPath());
		project.setFramePosition(framePosition);
		performanceManager.start();
		// Waits at most ten seconds, polling every 10 ms for the Finished event.
		long deadline = System.currentTimeMillis() + 10000;
		while (!events.contains("Finished")) {
			assertTrue("playback did not finish", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		byte[] bytes = Files.readAllBytes(playbackFile.toPath());
		int[] ret = new int[bytes.length / 2];
		for (int i = 0; i < ret.length; i++) {
			// Big-endian 16-bit: the signed high byte carries the sign and the low byte is masked.
			// For example, bytes 0xEC and 0x78 give -5120 | 120 = -5000.
			ret[i] = (bytes[2 * i] << 8) | (bytes[2 * i + 1] & 0xff);
		}
		return ret;
	}

	private static IntUnaryOperator ramp() {
		// Frames 0 to 19999 of the WAV hold 1000 to 20999, so the ramp never contains 0.
		return frame -> 1000 + frame;
	}

	/**
	 * Asserts that the frames from..to of interleaved stereo samples go up the looped ramp.
	 */
	private static void assertRamp(int[] samples, int from, int to) {
		for (int i = from; i < to; i++) {
			assertTrue("frame " + i + ": " + samples[2 * i], samples[2 * i] >= 1000 && samples[2 * i] < 1000 + RAMP);
			if (i > from) {
				// Each frame is the one before plus one, wrapping at the loop: after 20999 comes
				// 1000 + (19999 + 1) % 20000 = 1000.
				assertEquals("frame " + i, 1000 + (samples[2 * i - 2] - 1000 + 1) % RAMP, samples[2 * i]);
			}
		}
	}

	/**
	 * Adds a Volume device as CliAudioRecorder's "ep Volume" does.
	 */
	private static ChainableAudioDevice addVolume(AudioDeviceChain chain) throws Exception {
		ChainableAudioDevice volume = newChainableDevice("Volume");
		chain.addAudioDevice(volume);
		return volume;
	}
}
