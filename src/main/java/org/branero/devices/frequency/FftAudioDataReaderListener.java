package org.branero.devices.frequency;

/**
 * Events from FftAudioDataReader: start before the first block, one update per block, then stop
 * and close.
 */
public interface FftAudioDataReaderListener {

    void fftReaderStart();

    /**
     * Called when a new Spectrum frame is available.
     *
     * @param leftSpectrum  A double array containing left/lowerSubBand channel Spectrum data
     *                      as array[2][0..framesize], where array[0] are the real values
     *                      and array[1] are the imaginary values for the spectrum.
     *                      This array may not be reused.
     * @param rightSpectrum A double array containing right/upperSubBand channel Spectrum data
     *                      as array[2][0..framesize], where array[0] are the real values
     *                      and array[1] are the imaginary values for the spectrum.
     *                      This array may not be reused.
     *                      Simply check for reference equality with leftSpectrum mono.
     */
    void fftReaderUpdate(double[][] leftSpectrum, double[][] rightSpectrum);

    void fftReaderStop();

    void fftReaderClose();

    /**
     * Fired only when the length actually changes. It may arrive between updates.
     */
    void fftLengthChanged(int oldLength, int newLength);

}
