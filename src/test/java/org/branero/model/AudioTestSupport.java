package org.branero.model;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataUtil;
import org.branero.io.RawAudioDataWriter;

/**
 * What several tests do the way the programs do it: devices from the registry, commands through a
 * device's command-line interface, and .raw files written by RawAudioDataWriter.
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
}
