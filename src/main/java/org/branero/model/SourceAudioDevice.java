package org.branero.model;

import java.io.IOException;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioIOException;
import org.branero.io.FrameObserver;

/**
 * The device an audio track's audio comes from, such as a recorder or a drum machine.
 */
public interface SourceAudioDevice extends AudioDevice {

	/**
	 * @return A new reader of the device's audio, or null if there is no audio data.
	 */
	AudioDataReader createAudioDataReader(float frameRate, int sampleSizeInBits, FrameObserver frameObserver) throws IOException;

	/**
	 * @return The length of the device's audio in frames, or -1 if unknown.
	 */
	long getMaxFrame();

	/**
	 * @return True if the device can record.
	 */
	boolean isRecordable();

	/**
	 * @return The performable that records into this device, or null if it does not record.
	 */
	Performable getPerformable() throws AudioIOException;

	boolean isAudioDataAvailable();
}
