/*
 * Checks chainable audio devices by creating each on an `AudioProject` in a temporary folder,
 * setting its properties through `command` or setters, and reading interleaved stereo tones
 * through the reader its chain link builds at 44100 Hz and 16 bits. Results are judged by
 * per-channel peaks, exact sample arrays, meter display strings or listener callbacks. The helpers
 * must be used in order: `device` initializes before any command or link, `tone` and `generator`
 * make the input, `link` or `readBlock` pulls the output, and `peak` measures it. Filter-kernel,
 * level-reader and FFT tests use the readers and `DigitalSignalProcessing` directly or through
 * listeners.
 */
package org.branero.devices;

import static org.branero.model.AudioTestSupport.command;
import static org.branero.model.AudioTestSupport.readAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.branero.devices.dynamics.CompressorAudioDevice;
import org.branero.devices.frequency.ConvolutionAudioDataReader;
import org.branero.devices.frequency.DigitalSignalProcessing;
import org.branero.devices.frequency.FftAnalyzerAudioDevice;
import org.branero.devices.frequency.FftConvolutionAudioDataReader;
import org.branero.devices.frequency.IntervalMagnitudeFftAudioDataReaderListener;
import org.branero.devices.frequency.LowPassFilterAudioDevice;
import org.branero.devices.frequency.ParametricEqualizerAudioDevice;
import org.branero.devices.level.LevelAudioDataReader;
import org.branero.devices.level.SamplePeakProgrammeMeterAudioDevice;
import org.branero.devices.reverb.ReverbAudioDevice;
import org.branero.io.AudioDataReader;
import org.branero.io.FrameObserver;
import org.branero.io.IntArrayAudioDataReader;
import org.branero.io.SignalGeneratorAudioDataReader;
import org.branero.model.AudioDevice;
import org.branero.model.AudioProject;
import org.branero.model.ChainableAudioDevice;
import org.branero.model.CommandLineUserInterface;
import org.branero.model.UserInterfaceContext;
import org.branero.ui.LevelEvent;
import org.branero.ui.LevelListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each chainable device changes audio as its properties say, driven as the programs drive it:
 * properties through its command-line interface, audio through its chain link, at 44100 Hz and
 * 16 bits.
 */
public class ChainableAudioDevicesTest {

	/**
	 * Frames per second; with two samples per frame, `RATE / 4` frames make `2 * RATE / 4` = 22050
	 * samples, the array length the low-pass test measures up to.
	 */
	private static final int RATE = 44100;
	/**
	 * Counted in samples, not frames, so one block holds 1024 stereo frames.
	 */
	private static final int BLOCK = 2048;

	/**
	 * Gives each test its own root for the project that `device` initializes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The device is initialized on a new project before it is returned, so a caller can wrap the
	 * constructor and then send commands or build links.
	 */
	private <D extends ChainableAudioDevice> D device(D device) {
		device.initialize(new AudioProject(folder.getRoot().getPath()));
		return device;
	}

	private static SignalGeneratorAudioDataReader generator(float frequency, float amplitude) {
		SignalGeneratorAudioDataReader ret = new SignalGeneratorAudioDataReader(16, RATE);
		ret.setFrequency(frequency);
		ret.setAmplitude(amplitude);
		return ret;
	}

	/** Interleaved stereo of a tone, the same on both channels. */
	private static int[] tone(float frequency, float amplitude, int frames) {
		// Two ints per frame, left then right; a single read of the generator fills the whole
		// array.
		int[] ret = new int[2 * frames];
		generator(frequency, amplitude).read(ret);
		return ret;
	}

	private static AudioDataReader link(ChainableAudioDevice device, AudioDataReader source) {
		// Passes no frame observer; only the meter latency test supplies one, through a direct
		// call.
		return device.createAudioDataReaderChainLink(source, RATE, 16, null);
	}

	private static int[] readBlock(AudioDataReader reader) throws IOException {
		int[] ret = new int[BLOCK];
		// Asserting the count makes a short read fail the test rather than leave zeros in the
		// block.
		assertEquals(BLOCK, reader.read(ret));
		return ret;
	}

	/** The peak of one channel (0 left, 1 right) from the given sample index on. */
	private static int peak(int[] stereo, int from, int to, int channel) {
		int ret = 0;
		// Stepping by 2 from `from + channel` visits one channel only, with `to` exclusive; `from`
		// is kept even so that channel 0 means left, e.g. `from` 4000 reads indexes 4000, 4002,
		// and so on.
		for (int i = from + channel; i < to; i += 2) {
			ret = Math.max(ret, Math.abs(stereo[i]));
		}
		return ret;
	}

	private static int peak(int[] stereo, int channel) {
		return peak(stereo, 0, stereo.length, channel);
	}

	@Test
	public void lowPassLetsALowToneThroughAndDampsAHighOne() throws Exception {
		LowPassFilterAudioDevice lowPass = device(new LowPassFilterAudioDevice());
		command(lowPass, "LowPassCutOff", "5000");
		// 2000 Hz lies below the 5000 Hz cut-off and 10000 Hz above it; each tone lasts 250 ms.
		int[] low = readAll(link(lowPass, new IntArrayAudioDataReader(tone(2000, 0.5f, RATE / 4))));
		int[] high = readAll(link(lowPass, new IntArrayAudioDataReader(tone(10000, 0.5f, RATE / 4))));
		// after the filter's start-up
		assertEquals(16383, peak(low, 4000, 2 * RATE / 4, 0), 200);
		assertTrue(peak(high, 4000, 2 * RATE / 4, 0) < 160);
	}

	@Test
	public void parametricEqualizerBoostsItsCentreFrequency() throws IOException {
		ParametricEqualizerAudioDevice equalizer = device(new ParametricEqualizerAudioDevice());
		// The quarter-amplitude input peaks near 8191, so the assertion expects roughly double
		// after the boost at 1000 Hz.
		equalizer.setGain(1);
		equalizer.setQuality(3);
		equalizer.setFrequency(1000);
		int[] output = readAll(link(equalizer, new IntArrayAudioDataReader(tone(1000, 0.25f, RATE / 4))));
		// twice as loud, after the filter's start-up
		assertEquals(16383, peak(output, 4000, 2 * RATE / 4, 0), 1500);
	}

	@Test
	public void convolutionWithADelayImpulseResponseDelaysTheAudio() throws IOException {
		int[] input = {100, -100, 200, -200, 300, -300};
		// An impulse response of {0, 1} shifts each channel by one frame, which is two ints in the
		// interleaved output.
		AudioDataReader reader = new ConvolutionAudioDataReader(new IntArrayAudioDataReader(input), new double[] {0, 1});
		int[] output = new int[6];
		assertEquals(6, reader.read(output));
		assertArrayEquals(new int[] {0, 0, 100, -100, 200, -200}, output);
	}

	@Test
	public void fftConvolutionDelaysStereoThenMonoBlocksOfAnySize() throws IOException {
		// stereo, a mono block, a short mono block amid the stream, a mono block
		final int[] sizes = {BLOCK, BLOCK, 600, BLOCK};
		// `3 * BLOCK + 600` samples, matching the sum of `sizes`, so the stream ends exactly after
		// the short block.
		int[] input = tone(500, 0.5f, (3 * BLOCK + 600) / 2);
		int[] right = tone(700, 0.5f, BLOCK / 2);
		// Odd indexes are the right channel; only the first block gets the 700 Hz tone, so later
		// blocks carry the same samples on both sides.
		for (int i = 1; i < BLOCK; i += 2) {
			input[i] = right[i];
		}
		AudioDataReader source = new IntArrayAudioDataReader(input) {
			private int reads;

			@Override
			public int read(int[] data) {
				// Each call asks for the next size in `sizes`, then full blocks; `Math.max` keeps
				// the copy length at zero when `read` returns -1 at the end.
				int[] part = new int[reads < sizes.length ? sizes[reads++] : BLOCK];
				int len = super.read(part);
				System.arraycopy(part, 0, data, 0, Math.max(len, 0));
				return len;
			}
		};
		// A kernel of {0, 0, 1} delays by two frames, four ints, so the expected array is the
		// input moved four places, and `copyOf` drops any output past it.
		int[] output = readAll(new FftConvolutionAudioDataReader(source, new double[] {0, 0, 1}));
		int[] expected = new int[input.length + 4];
		System.arraycopy(input, 0, expected, 4, input.length);
		assertArrayEquals(expected, Arrays.copyOf(output, expected.length));
	}

	@Test
	public void bandStopOfUnequalTransitionBandsIsSymmetric() {
		// linear phase, as each of its two kernels, needs their centre taps on one index
		double[] kernel = DigitalSignalProcessing.createBandStop(RATE, 2000, 500, 5000, 1500);
		// Each tap is compared with its mirror at `length - 1 - i` to within 1e-12.
		for (int i = 0; i < kernel.length; i++) {
			assertEquals(kernel[kernel.length - 1 - i], kernel[i], 1e-12);
		}
	}

	@Test
	public void compressorLowersOnlyASignalAboveItsThreshold() throws Exception {
		CompressorAudioDevice compressor = device(new CompressorAudioDevice());
		command(compressor, "Threshold", "-20");
		command(compressor, "Ratio", "4");
		// At 0.9 the tone is about 20 dB over the -20 dB threshold; at 0.05 it is about -26 dB,
		// under it.
		int[] loud = tone(440, 0.9f, RATE / 2);
		int[] quiet = tone(440, 0.05f, RATE / 2);
		// Clones keep `loud` and `quiet` as references whatever the reader does with the array it
		// is given.
		int[] compressedLoud = readAll(link(compressor, new IntArrayAudioDataReader(loud.clone())));
		int[] compressedQuiet = readAll(link(compressor, new IntArrayAudioDataReader(quiet.clone())));
		// 15 dB less once the attack has passed
		assertEquals(peak(loud, 0) * 0.178, peak(compressedLoud, RATE / 2, RATE, 0), 300);
		assertArrayEquals(quiet, compressedQuiet);
	}

	@Test
	public void compressorAttackAndReleaseTakeTheirSetTimes() throws Exception {
		CompressorAudioDevice compressor = device(new CompressorAudioDevice());
		command(compressor, "Threshold", "-20");
		command(compressor, "Ratio", "4");
		command(compressor, "Attack", "50");
		command(compressor, "Release", "100");
		command(compressor, "Envelope", "Peak");
		// 300 ms loud, then 300 ms below the threshold
		int[] input = tone(440, 0.9f, RATE * 6 / 10);
		for (int i = input.length / 2; i < input.length; i++) {
			input[i] /= 20;
		}
		int[] output = readAll(link(compressor, new IntArrayAudioDataReader(input.clone())));
		// Samples per millisecond: 88200 / 1000 gives 88 after integer division, so `60 * ms` is
		// 5280 samples.
		int ms = 2 * RATE / 1000;
		// 15 dB less from 50 ms on, and no less from 100 ms after the loud part on
		assertEquals(peak(input, 0) * 0.178, peak(output, 60 * ms, 100 * ms, 0), 300);
		// The loud part ends at 300 ms and a 100 ms release ends near 400 ms, so 420 to 600 ms
		// should carry the quiet part unchanged, within 30.
		assertEquals(peak(input, 0) / 20, peak(output, 420 * ms, 600 * ms, 0), 30);
	}

	@Test
	public void reverbAddsATailThatDiesAway() throws IOException {
		ReverbAudioDevice reverb = device(new ReverbAudioDevice());
		int[] input = tone(440, 0.5f, RATE / 5);
		int[] output = readAll(link(reverb, new IntArrayAudioDataReader(input)));
		// `2 * RATE / 10` samples are 100 ms of stereo, so the tail must last longer than that.
		assertTrue(output.length > input.length + 2 * RATE / 10);
		assertTrue(peak(output, input.length, input.length + 2 * RATE / 10, 0) > 1000);
		// The last block has to be nearly silent, showing that the tail decays before the output
		// ends.
		assertTrue(peak(output, output.length - BLOCK, output.length, 0) < 100);
	}

	@Test
	public void dryReverbPassesTheAudioAndAddsNothing() throws Exception {
		// the end of the source must not replay the last block
		ReverbAudioDevice reverb = device(new ReverbAudioDevice());
		command(reverb, "DryRatio", "1");
		// 4 * BLOCK frames are exactly eight blocks of samples, so the source ends on a block
		// boundary.
		int[] input = tone(440, 0.5f, 4 * BLOCK);
		assertArrayEquals(input, readAll(link(reverb, new IntArrayAudioDataReader(input.clone()))));
	}

	@Test
	public void reverbTailAfterAShortLastBlockIsTheTailOfTheAudioAlone() throws Exception {
		// the last block is half full; the same audio padded with silence to a full block
		ReverbAudioDevice reverb = device(new ReverbAudioDevice());
		// `BLOCK * 11 / 4` frames are 5.5 blocks of samples, so the last block is half full.
		int[] input = tone(440, 0.5f, BLOCK * 11 / 4);
		int[] output = readAll(link(reverb, new IntArrayAudioDataReader(input)));
		// Padding with zeros to 6 * BLOCK samples yields a full last block; its tail after that
		// point must equal the tail after the unpadded input.
		int[] padded = readAll(link(reverb, new IntArrayAudioDataReader(Arrays.copyOf(input, 6 * BLOCK))));
		assertTrue(padded.length > 7 * BLOCK);
		assertArrayEquals(Arrays.copyOfRange(padded, 6 * BLOCK, padded.length), Arrays.copyOfRange(output, input.length, output.length));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sppmShowsTheLevelOfATone() throws IOException {
		SamplePeakProgrammeMeterAudioDevice sppm = device(new SamplePeakProgrammeMeterAudioDevice());
		CommandLineUserInterface cli = ((UserInterfaceContext<AudioDevice>) sppm.getUserInterfaceContext())
			.getCommandLineUserInterface(sppm);
		AudioDataReader reader = link(sppm, generator(1000, 0.5f));
		// Twenty blocks are 20480 frames, about 464 ms of a half-amplitude tone, before the
		// display string is read.
		for (int i = 0; i < 20; i++) {
			readBlock(reader);
		}
		// -6 dB: 11 of 15 LEDs and the peak LED above them
		assertEquals("L[############   ] -06.0dB R[############   ] -06.0dB", cli.getPerformanceDisplayString());
	}

	/**
	 * A playback latency of 1000 frames, shorter than the meter's 3087-frame block, holds the end
	 * of the audio back until the source ends.
	 */
	@Test
	public void sppmMetersTheEndHeldInItsDelay() throws IOException {
		SamplePeakProgrammeMeterAudioDevice sppm = device(new SamplePeakProgrammeMeterAudioDevice());
		final float[] peak = new float[1];
		sppm.addPeakProgrammeMeterVisualizer(event -> peak[0] = Math.max(peak[0], event.getLeftPeakValue()));
		// One 3087-frame block of silence, with the tone written into its last 1000 ints, i.e. the
		// last 500 frames.
		int[] input = new int[2 * 3087];
		System.arraycopy(tone(1000, 0.5f, 500), 0, input, input.length - 1000, 1000);
		readAll(sppm.createAudioDataReaderChainLink(new IntArrayAudioDataReader(input), RATE, 16, new FrameObserver() {
			public long getCurrentFramePosition() {
				return 0;
			}
			public void setFramePosition(long framePosition) {
			}
			// The latency of 1000 frames is the amount that the meter must hold back until the
			// source ends.
			public long getLatencyInFrames() {
				return 1000;
			}
			public long getReaderFramePosition() {
				return 1000;
			}
		}));
		// -6 dB
		assertEquals(0.755, peak[0], 0.01);
	}

	@Test
	public void sppmTakesAVisualizerAddedWhileItUpdatesOthers() throws IOException {
		final SamplePeakProgrammeMeterAudioDevice sppm = device(new SamplePeakProgrammeMeterAudioDevice());
		final int[] updates = new int[2];
		// as a meter that the interface opens while the audio plays
		sppm.addPeakProgrammeMeterVisualizer(event -> {
			// The first update adds a third visualizer from inside the callback; `updates[1]`
			// counts only that visualizer's calls.
			if (updates[0]++ == 0) {
				sppm.addPeakProgrammeMeterVisualizer(added -> updates[1]++);
			}
		});
		sppm.addPeakProgrammeMeterVisualizer(event -> {
		});
		AudioDataReader reader = link(sppm, generator(1000, 0.5f));
		for (int i = 0; i < 20; i++) {
			readBlock(reader);
		}
		assertTrue(updates[1] > 0);
	}

	private static LevelAudioDataReader levelReader(int frames, final long[] stopFrame) {
		LevelAudioDataReader ret = new LevelAudioDataReader(new IntArrayAudioDataReader(tone(1000, 0.5f, frames)), 125, 16, RATE, null);
		ret.addLevelMeterListener(new LevelListener() {
			@Override
			public void levelMeterStart() {
			}
			@Override
			public void levelMeterUpdate(LevelEvent levelEvent) {
			}
			@Override
			public void levelMeterStop(long framePosition) {
				// Records the frame position that stopping reports, which the test compares with
				// the frames actually read.
				stopFrame[0] = framePosition;
			}
			@Override
			public void levelMeterClose() {
			}
		});
		return ret;
	}

	@Test
	public void levelReaderCountsOnlyTheFramesRead() throws IOException {
		long[] stopFrame = new long[1];
		LevelAudioDataReader reader = levelReader(3000, stopFrame);
		// 3000 frames are 6000 ints, read as 2048, 2048 and 1904 before -1, so the stop position
		// counts frames, not block capacity.
		while (reader.read(new int[BLOCK]) != -1) {
		}
		reader.stop();
		assertEquals(3000, stopFrame[0]);
	}

	@Test
	public void levelReaderUpdaterEndsWhenStoppedRightAfterTheFirstRead() throws Exception {
		LevelAudioDataReader reader = levelReader(1000, new long[1]);
		// Snapshot taken before reading, so only update threads started by this read are joined
		// below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		reader.read(new int[BLOCK]);
		reader.stop();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().equals("LevelListenerUpdateThread")) {
				// Waits up to 2 s; a thread still alive after that fails the test.
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void fftAnalyzerFindsThePeakFrequencyOfATone() throws IOException {
		final FftAnalyzerAudioDevice analyzer = device(new FftAnalyzerAudioDevice());
		final double[][] magnitudes = new double[1][];
		// registered as FftAnalyzerComponent does, which sets the length from its width
		analyzer.addFftReaderListener(new IntervalMagnitudeFftAudioDataReaderListener(RATE, 16) {
			@Override
			public void fftReaderStart() {
				// The length is set when the reader starts, as the component does; the assertion
				// below works with 256 frames.
				analyzer.setFftLength(200);
			}
			@Override
			public void fftReaderStop() {
			}
			@Override
			public void fftReaderClose() {
			}
			@Override
			protected void update(double[] left, double[] right) {
				magnitudes[0] = left;
			}
		});
		AudioDataReader reader = link(analyzer, generator(3000, 0.5f));
		for (int i = 0; i < 20; i++) {
			readBlock(reader);
		}
		assertNotNull(magnitudes[0]);
		int peakBin = 0;
		// Strict `>` keeps the first bin on ties; e.g. 3000 Hz at about 172 Hz per bin lands in
		// bin 17, 2928 Hz, within one bin.
		for (int i = 0; i < magnitudes[0].length; i++) {
			if (magnitudes[0][i] > magnitudes[0][peakBin]) {
				peakBin = i;
			}
		}
		// 256 frames give bins of 172 Hz
		assertEquals(3000, peakBin * RATE / 256f, RATE / 256f);
	}
}
