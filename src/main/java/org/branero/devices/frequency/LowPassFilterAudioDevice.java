/*
 * Supplies a low-pass impulse response from createLowPass using the project's frame rate, cutoff
 * and transition band; audioProject must be set first.
 */
package org.branero.devices.frequency;

public class LowPassFilterAudioDevice extends FilterAudioDevice {

    private static final long serialVersionUID = 1L;

    @Override
    protected double[] createFilter() {
        final int sampleFrequency = audioProject.getFrameRate();
        return DigitalSignalProcessing.createLowPass(sampleFrequency, cutOffFrequency, transitionBandWidth);
    }

    @Override
    protected String getFilterType() {
        return "Low Pass";
    }

}
