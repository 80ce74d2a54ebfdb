package org.branero.devices.drum;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A sound file decoded into interleaved stereo ints at the 16-bit scale, scaled by the clip's
 * level. The clip is not resampled, so it should have the project's frame rate.
 */
public class DrumClip {

	private final String name;
	private final File file;
	private final float level;
	private final int[] clipData;

	public DrumClip(String name, File file) throws UnsupportedAudioFileException, IOException {
		this(name, file, 1f);
	}

	public DrumClip(String name, File file, float level) throws UnsupportedAudioFileException, IOException {
		this.name = name;
		this.file = file;
		this.level = level;
		this.clipData = readClipData(file, level);
	}

	/**
	 * A mono file feeds both sides; of more than two channels the first two are kept.
	 */
	private static int[] readClipData(File file, float level) throws UnsupportedAudioFileException, IOException {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		try {
			AudioFormat format = in.getFormat();
			int channels = format.getChannels();
			// signed 16-bit little-endian at the file's own rate and channels
			AudioFormat pcmFormat = new AudioFormat(format.getSampleRate(), 16, channels, true, false);
			if (!AudioSystem.isConversionSupported(pcmFormat, format)) {
				throw new UnsupportedAudioFileException("Unsupported audio format " + format);
			}
			byte[] bytes = AudioSystem.getAudioInputStream(pcmFormat, in).readAllBytes();

			int frameCount = bytes.length / (2 * channels);
			int[] ret = new int[frameCount * 2];
			for (int f = 0; f < frameCount; f++) {
				for (int c = 0; c < 2; c++) {
					int i = (f * channels + Math.min(c, channels - 1)) * 2;
					int sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
					ret[f * 2 + c] = Math.round(sample * level);
				}
			}
			return ret;
		} finally {
			in.close();
		}
	}

	public String getName() {
		return name;
	}

	public File getFile() {
		return file;
	}

	/**
	 * @return two samples per frame, left then right.
	 */
	public int[] getClipData() {
		return clipData;
	}

	/**
	 * @return the number of samples, two per frame.
	 */
	public int getLength() {
		return clipData.length;
	}

	/**
	 * The schema's clip line, e.g. "s = /music/snare.wav 0.8"; the level is left out when it is 1.
	 */
	@Override
	public String toString() {
		return name + " = " + file.getPath() + (level != 1f ? " " + level : "");
	}
}
