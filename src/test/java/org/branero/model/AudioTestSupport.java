package org.branero.model;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.IntUnaryOperator;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataUtil;
import org.branero.io.RawAudioDataWriter;
import org.branero.ui.cli.CliAudioRecorder;

/**
 * What several tests do the way the programs do it: devices from the registry, commands through a
 * device's command-line interface, the command-line program, .raw files written by
 * RawAudioDataWriter and sound files.
 */
public final class AudioTestSupport {

	private AudioTestSupport() {
	}

	public static SourceAudioDevice newSourceDevice(String name) throws Exception {
		return AudioDeviceRegistry.getInstance().getSourceAudioDeviceClassByName(name).newInstance();
	}

	public static ChainableAudioDevice newChainableDevice(String name) throws Exception {
		return AudioDeviceRegistry.getInstance().getChainableAudioDeviceClassByName(name).newInstance();
	}

	/**
	 * Changes a property as the command line's "&lt;property&gt; &lt;value&gt;" does.
	 */
	@SuppressWarnings("unchecked")
	public static void command(AudioDevice device, String property, String value) throws Exception {
		UserInterfaceContext<AudioDevice> context = (UserInterfaceContext<AudioDevice>) device.getUserInterfaceContext();
		if (!context.getCommandLineUserInterface(device).modifyAudioDevice(property, value)) {
			throw new AssertionError(device.getName() + " has no property " + property);
		}
	}

	/**
	 * @return The value's text, or an AssertionError if the device has no such value.
	 */
	public static String value(AudioDevice device, String name) {
		for (AudioDeviceValue value : device.getAudioDeviceValues()) {
			if (value.getName().equals(name)) {
				return value.getValueAsString();
			}
		}
		throw new AssertionError(device.getName() + " has no value " + name);
	}

	/**
	 * Writes a .raw file of the given frames, each frame holding the same left and right sample.
	 */
	public static File writeRaw(File file, AudioFormat format, int frames, int left, int right) throws IOException {
		int[] stereo = new int[frames * 2];
		for (int i = 0; i < stereo.length; i += 2) {
			stereo[i] = left;
			stereo[i + 1] = right;
		}
		RawAudioDataWriter writer = new RawAudioDataWriter(format, new BufferedOutputStream(new FileOutputStream(file)));
		writer.write(stereo, 0, stereo.length);
		writer.close();
		return file;
	}

	/**
	 * Writes a 16-bit WAV file at 44100 Hz whose frame i holds signal(i) on every channel.
	 */
	public static File writeWave(File file, int channels, int frames, IntUnaryOperator signal) throws IOException {
		byte[] bytes = new byte[frames * channels * 2];
		for (int i = 0; i < frames * channels; i++) {
			int sample = signal.applyAsInt(i / channels);
			bytes[2 * i] = (byte) sample;
			bytes[2 * i + 1] = (byte) (sample >> 8);
		}
		AudioFormat format = new AudioFormat(44100, 16, channels, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, frames), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/**
	 * Adds a Recorder to the track and each file to it as the Recorder's AddFile command does, at
	 * the given frame, with no latency correction since the files were not recorded.
	 */
	public static SourceAudioDevice addRecorder(AudioTrack track, boolean sameSequence, File file, long frame) throws Exception {
		SourceAudioDevice recorder = newSourceDevice("Recorder");
		track.setSourceAudioDevice(recorder);
		if (sameSequence) {
			command(recorder, "SequenceCreationPolicy", "SameAudioFileSequence");
		}
		addFile(recorder, file, frame);
		return recorder;
	}

	public static void addFile(SourceAudioDevice recorder, File file, long frame) throws Exception {
		AudioProject project = ((AbstractAudioDevice) recorder).getAudioProject();
		project.setFramePosition(frame);
		command(recorder, "AddFile", file.getAbsolutePath());
		command(recorder, "Latency", "0");
		project.setFramePosition(0);
	}

	/**
	 * Asserts that the frames from (inclusive) to (exclusive) of interleaved stereo data hold the
	 * given samples.
	 */
	public static void assertFrames(int[] stereo, int from, int to, int left, int right) {
		for (int frame = from; frame < to; frame++) {
			if (stereo[2 * frame] != left || stereo[2 * frame + 1] != right) {
				throw new AssertionError("frame " + frame + ": expected " + left + "/" + right + " but was " + stereo[2 * frame] + "/" + stereo[2 * frame + 1]);
			}
		}
	}

	/**
	 * Reads until the reader ends or the frames are read; frames not delivered stay 0.
	 */
	public static int[] read(AudioDataReader reader, int frames) throws IOException {
		int[] data = new int[frames * 2];
		int[] block = new int[256];
		int position = 0;
		while (position < data.length) {
			int len = AudioDataUtil.readFully(reader, block);
			if (len <= 0) {
				break;
			}
			len = Math.min(len, data.length - position);
			System.arraycopy(block, 0, data, position, len);
			position += len;
			Arrays.fill(block, 0);
		}
		return data;
	}

	/**
	 * Reads until the reader ends (at most ten seconds of stereo at 44100 Hz), then closes it.
	 */
	public static int[] readAll(AudioDataReader reader) throws IOException {
		int[] ret = new int[0];
		int[] block = new int[2048];
		for (int len; (len = reader.read(block)) >= 0; ) {
			if (ret.length > 20 * 44100) {
				throw new AssertionError("no end");
			}
			ret = Arrays.copyOf(ret, ret.length + len);
			System.arraycopy(block, 0, ret, ret.length - len, len);
		}
		reader.close();
		return ret;
	}

	/**
	 * Runs the command-line program on the folder, with the settings folder "settings" beside it,
	 * typing the lines in turn. A number pauses that many milliseconds before the next line.
	 * Returns what it printed.
	 */
	public static String runCommandLine(File dir, Object... lines) throws Exception {
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String settings = System.getProperty("configurationDirectory");
		System.setProperty("configurationDirectory", new File(dir.getParentFile(), "settings").getPath());
		System.setIn(new Typist(lines));
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			CliAudioRecorder.main(new String[] { dir.getPath() });
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
			if (settings != null) {
				System.setProperty("configurationDirectory", settings);
			}
		}
		return out.toString("UTF-8").replace(System.lineSeparator(), "\n");
	}

	/**
	 * Standard input that hands out one line per read, so that the program reads each line only
	 * when it asks for the next command.
	 */
	private static class Typist extends InputStream {
		private final Deque<Object> lines;
		private byte[] line = new byte[0];
		private int pos;

		Typist(Object... lines) {
			this.lines = new ArrayDeque<Object>(Arrays.asList(lines));
		}

		@Override public int read() {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override public int read(byte[] b, int off, int len) {
			while (pos == line.length) {
				if (lines.isEmpty()) {
					return -1;
				}
				Object next = lines.poll();
				if (next instanceof Integer) {
					try {
						Thread.sleep((Integer) next);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				} else {
					line = (next + "\n").getBytes(StandardCharsets.UTF_8);
					pos = 0;
				}
			}
			int n = Math.min(len, line.length - pos);
			System.arraycopy(line, pos, b, off, n);
			pos += n;
			return n;
		}
	}
}
