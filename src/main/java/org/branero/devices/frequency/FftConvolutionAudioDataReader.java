/*
 * Filters stereo int audio by convolving each channel with an impulse response through FFT
 * overlap-add. Each read pulls a block from the source and zero-pads both channels to the length
 * nextPowerOfTwo gives for the full linear convolution. It multiplies their spectra by the cached
 * impulse-response spectrum and merges the result with the tail left by earlier blocks. Only as
 * many frames as were read are returned; the rest stays in the overlap buffers and is drained once
 * the source reports end of data. An impulse response must be set before the first read that is
 * not bypassed.
 */
package org.branero.devices.frequency;

import static org.branero.devices.frequency.DigitalSignalProcessing.fastFourierTransform;
import static org.branero.devices.frequency.DigitalSignalProcessing.inverseFastFourierTransform;
import static org.branero.devices.frequency.DigitalSignalProcessing.multiply;
import static org.branero.devices.frequency.DigitalSignalProcessing.nextPowerOfTwo;

import java.io.IOException;
import java.util.Arrays;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;

public class FftConvolutionAudioDataReader implements AudioDataReaderChainLink {

    private AudioDataReader reader;
    private double[] impulseResponse;
    /**
     * Spectrum of the impulse response zero-padded to frequencyImpulseResponseLength; null means
     * the next read rebuilds it.
     */
    private double[][] frequencyImpulseResponse;
    private int impulseResponseLength;
    private int frequencyImpulseResponseLength;
    /**
     * Output not yet returned lives in leftOverlap and rightOverlap, from overlapStartIndex up to
     * overlapLength.
     */
    private double[] leftOverlap;
    private double[] rightOverlap;
    private int overlapStartIndex;
    private int overlapLength;
    private boolean bypass;

    public FftConvolutionAudioDataReader(AudioDataReader reader) {
        this.reader = reader;
    }

    public FftConvolutionAudioDataReader(AudioDataReader reader, double[] impulseResponse) {
        this.reader = reader;
        setImpulseResponse(impulseResponse);
    }

    @Override
    public int read(int[] stereo) throws IOException {
        final int readStereoLength = reader.read(stereo);
        // In bypass the source data and its count come back unchanged, and the overlap state is
        // left as is.
        if (bypass) return readStereoLength;
        if (readStereoLength == -1) {
            // At end of source the remaining tail is drained, up to as many frames as stereo
            // holds; -1 follows once the tail is empty.
            return readFromOverlap(stereo, stereo.length / 2);
        }
        final int readMonoLength = readStereoLength >> 1;
        // E.g. 512 frames and a 129-tap response need 640 output samples before nextPowerOfTwo is
        // applied.
        final int fftLength = nextPowerOfTwo(readMonoLength + impulseResponseLength - 1);
        double[][] frequencyImpulseResponse = this.frequencyImpulseResponse;
        // The spectrum is rebuilt when a new block size changes the FFT length or
        // setImpulseResponse has cleared it; copyOf pads the response with zeros.
        if (fftLength != frequencyImpulseResponseLength || frequencyImpulseResponse == null) {
            frequencyImpulseResponse = fastFourierTransform(
                    Arrays.copyOf(impulseResponse, fftLength)
            );
            this.frequencyImpulseResponse = frequencyImpulseResponse;
            frequencyImpulseResponseLength = fftLength;
        }
        double[] left = new double[fftLength];
        double[] right = new double[fftLength];
        boolean equalChannels = true;
        for (int l = 0, r = 1, i = 0; l < readStereoLength; l += 2, r += 2, ++i) {
            final int leftSample = stereo[l];
            left[i] = leftSample;
            final int rightSample = stereo[r];
            right[i] = rightSample;
            equalChannels = equalChannels && leftSample == rightSample;
        }
        left = inverseFastFourierTransform(
                multiply(
                        fastFourierTransform(left),
                        frequencyImpulseResponse
                )
        );
        // In the mono case the right transform is skipped and a copy of the left result is used
        // for the right channel.
        if (!equalChannels) {
            right = inverseFastFourierTransform(
                    multiply(
                            fastFourierTransform(right),
                            frequencyImpulseResponse
                    )
            );
        } else {
            // A clone rather than the same array, because the merge below adds rightOverlap into
            // right in place.
            right = left.clone();
        }
        // If more unread tail remains than the new block spans, the new result is added into the
        // existing buffers; otherwise the old tail is added to the start of the new result, which
        // becomes the buffer. E.g. with 512 frames per read and fftLength 1024, each read leaves
        // 512 frames that the next block absorbs.
        if (overlapLength - overlapStartIndex > fftLength) {
            for (int i = 0, o = overlapStartIndex; o < overlapLength && i < fftLength; ++i, ++o) {
                double leftSample = left[i];
                leftOverlap[o] += leftSample;
                rightOverlap[o] += equalChannels ? leftSample : right[i];
            }
        } else {
            for (int i = 0, o = overlapStartIndex; o < overlapLength && i < fftLength; ++i, ++o) {
                left[i] += leftOverlap[o];
                right[i] += rightOverlap[o];
            }
            leftOverlap = left;
            rightOverlap = right;
            overlapStartIndex = 0;
            overlapLength = fftLength;
        }
        // Only as many frames as were read are complete; the rest waits for the next block.
        return readFromOverlap(stereo, readMonoLength);
    }

    private int readFromOverlap(int[] stereo, int frames) {
        final int overlapRest = overlapLength - overlapStartIndex;
        if (overlapRest <= 0) return -1;
        // Copies at most the given frames. Returns a count of ints, two per frame.
        final int chunk = Math.min(frames, overlapRest);
        for (int i = 0, o = overlapStartIndex; i < chunk; ++i, ++o) {
            // Math.round gives a long, which is narrowed to int for output.
            stereo[2 * i] = (int) Math.round(leftOverlap[o]);
            stereo[2 * i + 1] = (int) Math.round(rightOverlap[o]);
        }
        overlapStartIndex += chunk;
        return chunk * 2;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public void stop() {
        reader.stop();
    }

    @Override
    public void seek(long framePosition) throws IOException {
        reader.seek(framePosition);
    }

    @Override
    public void setSource(AudioDataReader source) {
        reader = source;
    }

    @Override
    public AudioDataReader getSource() {
        return reader;
    }

    public void setImpulseResponse(double[] impulseResponse) {
        this.impulseResponse = impulseResponse;
        // impulseResponse must be non-null; clearing the cached spectrum makes the next read
        // rebuild it for the new response.
        impulseResponseLength = impulseResponse.length;
        frequencyImpulseResponse = null;
    }

    public double[] getImpulseResponse() {
        return impulseResponse;
    }

    public boolean isBypass() {
        return bypass;
    }

    public void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

}
