/*
 * Turns a stream of interleaved stereo int frames into per-block FFT spectra and publishes them to
 * listeners. Reads pass through the superclass, and processDelayedBlock copies each block's left
 * and right samples into reusable buffers sized by the FFT length. When window is on, it
 * multiplies them by weights from hammingWindow, transforms them and sends both spectra in one
 * update. setFftLength ties the superclass block size, the channel buffers and the window weights
 * together. Listeners also hear about the first read, stop, close and length changes.
 */
package org.branero.devices.frequency;

import static org.branero.devices.frequency.DigitalSignalProcessing.fastFourierTransform;
import static org.branero.devices.frequency.DigitalSignalProcessing.hammingWindow;
import static org.branero.devices.frequency.DigitalSignalProcessing.multiply;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.DelayedBlockAudioDataReader;
import org.branero.io.FrameObserver;

public class FftAudioDataReader extends DelayedBlockAudioDataReader implements AudioDataReaderChainLink {

    /**
     * Null until the first add, and null again after removeFftReaderListeners empties it; every
     * fire method returns early on null.
     */
    private Collection<FftAudioDataReaderListener> listeners;
    /**
     * Set on the first read and never cleared in this class, so fftReaderStart fires only once,
     * even after stop or seek.
     */
    private boolean started;
    private double[] left;
    private double[] right;
    /**
     * When true, both channels are multiplied by windowSamples before each transform; otherwise
     * the raw samples are transformed.
     */
    private boolean window;
    private double[] windowSamples;

    /**
     * Constructor
     *
     * @param reader    the AudioInput to be read: Cannot be <code>null</code>.
     * @param frameRate sample frequency of audio data in <code>reader</code>
     */
    public FftAudioDataReader(AudioDataReader reader, float frameRate) {
        super(reader, frameRate);
        // No listener can exist yet, so any length event sent here reaches nobody.
        setFftLength(0);
    }

    /**
     * Constructor
     *
     * @param reader        the AudioInput to be read: Cannot be <code>null</code>.
     * @param frameRate     sample frequency of audio data in <code>reader</code>
     * @param frameObserver {@link org.branero.io.FrameObserver} to update at certain intervals
     */
    public FftAudioDataReader(AudioDataReader reader, float frameRate, FrameObserver frameObserver) {
        super(reader, frameRate, frameObserver);
        setFftLength(0);
    }

    @Override
    public int read(int[] data) throws IOException {
        // The start event goes out before the superclass reads any data.
        if (!started) {
            fireFftReaderStart();
            started = true;
        }
        return super.read(data);
    }

    @Override
    protected void processDelayedBlock(int[] stereo, int offset, int length) {
        // Local copies keep the same arrays for the whole block even if setFftLength replaces the
        // fields meanwhile.
        double[] left = this.left;
        double[] right = this.right;
        // Zeroing first pads a short block: with length 200 ints only 100 frames are written, and
        // the rest of the buffer stays 0 instead of holding the previous block.
        Arrays.fill(left, 0d);
        Arrays.fill(right, 0d);
        boolean equalChannels = true;
        // l and r step two ints per frame through the interleaved block while j counts frames, so
        // length is a count of ints, not frames.
        for (int l = offset, r = l + 1, n = offset + length, j = 0; l < n; l += 2, r += 2, ++j) {
            final int leftSample = stereo[l];
            left[j] = leftSample;
            final int rightSample = stereo[r];
            right[j] = rightSample;
            // Stays true only if every frame has equal left and right samples.
            equalChannels = equalChannels && leftSample == rightSample;
        }
        final double[][] leftSpectrum = fastFourierTransform(window ? multiply(left, windowSamples) : left);
        // For identical channels the right transform is skipped and the left spectrum array itself
        // is passed twice, so listeners detect mono by reference equality.
        fireFftReaderUpdate(leftSpectrum, equalChannels ?
                leftSpectrum : fastFourierTransform(window ? multiply(right, windowSamples) : right));
    }

    /**
     * The set is created on first add. It keeps insertion order and ignores duplicates. It is
     * copied on write, so the reader thread iterates it while the interface adds listeners.
     */
    public void addFftReaderListener(FftAudioDataReaderListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<FftAudioDataReaderListener>();
        }
        listeners.add(listener);
    }

    public void addFftReaderListeners(Collection<FftAudioDataReaderListener> listeners) {
        if (listeners == null) {
            return;
        }
        if (this.listeners == null) {
            this.listeners = new CopyOnWriteArraySet<FftAudioDataReaderListener>();
        }
        this.listeners.addAll(listeners);
    }

    public void removeFftReaderListener(FftAudioDataReaderListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    public void removeFftReaderListeners(Collection<FftAudioDataReaderListener> listeners) {
        if (this.listeners == null || listeners == null) {
            return;
        }
        this.listeners.removeAll(listeners);
        if (this.listeners.isEmpty()) {
            // Emptying the set here returns the field to null, while removeFftReaderListener
            // leaves an empty set.
            this.listeners = null;
        }
    }

    private void fireFftReaderUpdate(
            double[][] leftSpectrum,
            double[][] rightSpectrum) {
        if (listeners == null) {
            return;
        }
        for (FftAudioDataReaderListener listener : listeners) {
            listener.fftReaderUpdate(leftSpectrum, rightSpectrum);
        }
    }

    private void fireFftLengthChanged(int oldLength, int newLength) {
        if (listeners == null) {
            return;
        }
        for (FftAudioDataReaderListener listener : listeners) {
            listener.fftLengthChanged(oldLength, newLength);

        }
    }

    private void fireFftReaderStart() {
        if (listeners == null) {
            return;
        }
        for (FftAudioDataReaderListener listener : listeners) {
            listener.fftReaderStart();

        }
    }

    private void fireFftReaderStop() {
        if (listeners == null) {
            return;
        }
        for (FftAudioDataReaderListener listener : listeners) {
            listener.fftReaderStop();

        }
    }

    private void fireFftReaderClose() {
        if (listeners == null) {
            return;
        }
        // Iterates an insertion-ordered copy, so listeners that remove themselves during close do
        // not change the loop.
        for (FftAudioDataReaderListener listener : new LinkedHashSet<FftAudioDataReaderListener>(listeners)) {
            listener.fftReaderClose();

        }
    }

    @Override
    public void close() throws IOException {
        // The superclass closes first and listeners are told afterwards; stop keeps the same
        // order.
        super.close();
        fireFftReaderClose();
    }

    @Override
    public void stop() {
        super.stop();
        fireFftReaderStop();
    }

    @Override
    public void seek(long framePosition) throws IOException {
        super.seek(framePosition);
    }

    @Override
    public void setSource(AudioDataReader source) {
        // Replaces the superclass's reader field directly; nothing else in this class is reset.
        reader = source;
    }

    @Override
    public AudioDataReader getSource() {
        return reader;
    }

    public int getFftLength() {
        return getBlockSizeInFrames();
    }

    /**
     * Changing the length resizes the superclass block, reallocates both channel buffers, rebuilds
     * the window and then reports old and new lengths; setting the current length again does
     * nothing and sends no event.
     */
    public void setFftLength(int fftLength) {
        final int oldLength = getFftLength();
        if (oldLength != fftLength) {
            setBlockSizeInFrames(fftLength);
            left = new double[fftLength];
            right = new double[fftLength];
            windowSamples = new double[fftLength];
            // A buffer of ones goes into hammingWindow, so windowSamples ends up holding the
            // per-sample factors that multiply applies later.
            Arrays.fill(windowSamples, 1d);
            hammingWindow(windowSamples);
            fireFftLengthChanged(oldLength, fftLength);
        }
    }

    public boolean isWindow() {
        return window;
    }

    public void setWindow(boolean window) {
        this.window = window;
    }
}
