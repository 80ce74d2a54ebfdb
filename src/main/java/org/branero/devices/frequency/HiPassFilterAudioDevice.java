/*
 * Supplies a high-pass impulse response from createHiPass using the project's frame rate, cutoff
 * and transition band; audioProject must be set first.
 */
package org.branero.devices.frequency;

public class HiPassFilterAudioDevice extends FilterAudioDevice {

    private static final long serialVersionUID = 1L;

    @Override
    protected double[] createFilter() {
        final int sampleFrequency = audioProject.getFrameRate();
        return DigitalSignalProcessing.createHiPass(sampleFrequency, cutOffFrequency, transitionBandWidth);
    }

    @Override
    protected String getFilterType() {
        return "Hi Pass";
    }

}
