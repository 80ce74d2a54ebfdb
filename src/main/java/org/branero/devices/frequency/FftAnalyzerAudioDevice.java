/*
 * Keeps a device-level set of FFT reader listeners and hands it to each FftAudioDataReader it
 * creates, so listeners registered before or between chain builds reach every new reader. Each
 * chain build detaches the listeners from the previous reader, builds a windowed reader and
 * applies a default FFT length. Later length changes pass through nextPowerOfTwo.
 */
package org.branero.devices.frequency;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.model.AbstractChainableAudioDevice;
import org.branero.model.UserInterfaceContext;

/**
 * FftAnalyzerAudioDevice analyzes the frequency spectrum of the audio data.
 */
public class FftAnalyzerAudioDevice extends AbstractChainableAudioDevice {

	// **************************************
	// CONSTANTS

	private static final long serialVersionUID = 1L;

	// **************************************
	// FIELDS

	private transient FftAudioDataReader reader;
	private transient Collection<FftAudioDataReaderListener> listeners;

	// **************************************
	// METHODS

	@Override
	public AudioDataReaderChainLink createAudioDataReaderChainLink(
			final AudioDataReader source, final float frameRate,
			final int sampleSizeInBits, final FrameObserver frameObserver) {

		// Detaching first stops the replaced reader from still notifying the same listeners.
		if (reader != null) {
			reader.removeFftReaderListeners(listeners);
		}

		this.reader = new FftAudioDataReader(source, frameRate, frameObserver);
		reader.setWindow(true);
		reader.addFftReaderListeners(listeners);
		// This call comes after the field is assigned, because setFftLength only forwards to a
		// non-null reader.
		setFftLength(128);

		return reader;
	}

	@Override
	public String getName() {
		return "FFT Analyzer";
	}

	@Override
	protected UserInterfaceContext<FftAnalyzerAudioDevice> createUserInterfaceContext() {
		return new FftAnalyzerUserInterfaceContext();
	}

	public void setFftLength(int fftLength) {
		// Rounds up to a power of two: 100 becomes 128 (log2 99 truncates to 6, and 2 << 6 is
		// 128), 128 stays 128, and 0 stays 0.
		fftLength = DigitalSignalProcessing.nextPowerOfTwo(fftLength);

		if (reader != null) {
			reader.setFftLength(fftLength);
		}
	}

	public void addFftReaderListener(final FftAudioDataReaderListener listener) {
		if (reader != null) {
			reader.addFftReaderListener(listener);
		}

		if (listeners == null) {
			listeners = new LinkedHashSet<FftAudioDataReaderListener>();
		}

		listeners.add(listener);
	}

	public void removeFftReaderListener(
			final FftAudioDataReaderListener listener) {

		if (reader != null) {
			reader.removeFftReaderListener(listener);
		}

		if (listeners == null) {
			return;
		}

		listeners.remove(listener);
	}
}
