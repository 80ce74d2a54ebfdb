package org.branero.model;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;

/**
 * A device within an audio device chain. It processes the audio it reads from the link before it.
 * A disabled device is left out of the chain.
 */
public interface ChainableAudioDevice extends AudioDevice {

	boolean isEnabled();

	void setEnabled(boolean enabled);

	void addChainableAudioDeviceListener(ChainableAudioDeviceListener listener);

	void removeChainableAudioDeviceListener(ChainableAudioDeviceListener listener);

	/**
	 * @param source The reader this device reads its input from.
	 * @return A new chain link that delivers the processed audio of the source.
	 */
	AudioDataReaderChainLink createAudioDataReaderChainLink(AudioDataReader source, float frameRate, int sampleSizeInBits, FrameObserver frameObserver);
}
