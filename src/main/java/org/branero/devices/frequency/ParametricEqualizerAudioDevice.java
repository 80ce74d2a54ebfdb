/*
 * Applies a single-band parametric equalizer by designing a short FIR kernel and running it
 * through an FftConvolutionAudioDataReader. The kernel starts as a flat frequency response with a
 * Gaussian bump at the chosen frequency, then is converted to the time domain, centred, truncated
 * and Blackman-windowed. Each setter rebuilds the kernel and, once a reader exists, pushes it in
 * and re-evaluates bypass. Bypass is on only while gain, frequency and quality are all zero.
 * Kernel design reads the Nyquist frequency from audioProject, so the project must be set before
 * the first setter or chain link.
 */
package org.branero.devices.frequency;

import java.util.Arrays;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.model.AbstractChainableAudioDevice;
import org.branero.model.UserInterfaceContext;
import org.branero.ui.gui.GenericUserInterfaceContext;

public class ParametricEqualizerAudioDevice extends AbstractChainableAudioDevice {

    private static final long serialVersionUID = 1L;
    private float gain;
    private float frequency;
    private float quality;

    private transient FftConvolutionAudioDataReader reader;
    private transient double[] filterKernel;
    private transient int kernelLength = 64;

    @Override
    public final AudioDataReaderChainLink createAudioDataReaderChainLink(
            AudioDataReader source,
            float frameRate,
            int sampleSizeInBits,
            FrameObserver frameObserver) {

        // The kernel is built lazily once and reused; the setters keep it current.
        if (filterKernel == null) createFilterKernel();
        reader = new FftConvolutionAudioDataReader(source, filterKernel);
        updateBypass();
        return reader;

    }

    private void createFilterKernel() {
        // Ones give unit gain in every bin, so only the added Gaussian departs from unity.
        double[] freqResponse = new double[kernelLength];
        Arrays.fill(freqResponse, 1d);
        final float nyquist = audioProject.getNyquistFrequency();
        double[] gaussian = new double[kernelLength];
        // The response's bins run from 0 Hz to Nyquist in m steps, and shift is the bin nearest
        // the centre. E.g. Nyquist 22050 and 1000 Hz give m=63 and shift=3.
        final int m = kernelLength - 1;
        final int shift = Math.round(m * frequency / nyquist);
        DigitalSignalProcessing.createGaussian(gaussian, gain, shift, quality);
        freqResponse = DigitalSignalProcessing.add(freqResponse, gaussian);
        // Zero imaginary parts make a purely real response, which is converted before the inverse
        // DFT.
        double[][] rectangular = DigitalSignalProcessing.rectangularNotation(new double[][]{freqResponse, new double[kernelLength]});
        double[] inverseDiscreteFourierTransform = DigitalSignalProcessing.inverseDiscreteFourierTransform(rectangular);
        // With kernelLength 64, m1 is 65, so the response is shifted by 32 and copyOf keeps 65
        // values, padding with zeros past the input's end.
        final int m1 = kernelLength + 1;
        final double[] shifted = DigitalSignalProcessing.shift(inverseDiscreteFourierTransform, m1 / 2);
        final double[] truncated = Arrays.copyOf(shifted, m1);
        final double[] windowed = DigitalSignalProcessing.blackmanWindow(truncated);
        filterKernel = windowed;
    }

    private void updateBypass() {
        if (reader != null) {
            // All-zero parameters match the fields' defaults, and audio then passes through
            // unfiltered.
            reader.setBypass(gain == 0 && frequency == 0 && quality == 0);
        }
    }

    @Override
    public String getName() {
        return "Parametric EQ";
    }

    @Override
    protected UserInterfaceContext<ParametricEqualizerAudioDevice> createUserInterfaceContext() {
        return new GenericUserInterfaceContext<ParametricEqualizerAudioDevice>();
    }

    public float getGain() {
        return gain;
    }

    public void setGain(float newGain) {
        this.gain = newGain;
        createFilterKernel();
        if (reader != null) {
            reader.setImpulseResponse(filterKernel);
            updateBypass();
        }
    }

    public float getFrequency() {
        return frequency;
    }

    public void setFrequency(float newFrequency) {
        this.frequency = newFrequency;
        createFilterKernel();
        if (reader != null) {
            reader.setImpulseResponse(filterKernel);
            updateBypass();
        }
    }

    public float getQuality() {
        return quality;
    }

    public void setQuality(float newQuality) {
        this.quality = newQuality;
        createFilterKernel();
        if (reader != null) {
            reader.setImpulseResponse(filterKernel);
            updateBypass();
        }
    }
}
