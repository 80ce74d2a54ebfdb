/*
 * Averages FFT magnitude spectra over a fixed time interval and hands subclasses per-bin levels
 * scaled between 0 and 1. Each fftReaderUpdate converts both spectra to magnitudes and adds them,
 * scaled by 1/√2, into running sums. After numberOfFftsPerInterval updates it converts the sums to
 * decibels, normalizes them in place and calls update. The interval count depends on the FFT
 * length, which arrives through fftLengthChanged, so no update is emitted until that event brings
 * a positive length.
 */
package org.branero.devices.frequency;

import static java.lang.Math.log10;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;
import static org.branero.devices.frequency.DigitalSignalProcessing.hypot;
import static org.branero.devices.frequency.DigitalSignalProcessing.normalizeSpectralDensity;
import static org.branero.devices.frequency.DigitalSignalProcessing.realSpectrum;

public abstract class IntervalMagnitudeFftAudioDataReaderListener
        implements FftAudioDataReaderListener {

    private final float frameRate;
    private final double maxAmplitude;
    private final double minDecibel;
    private static final double sqrtTwo = sqrt(2.0d);
    private static final double oneDividedBySqrtTwo = 1d / sqrtTwo;
    private int intervalInMilliseconds = 60;
    private int numberOfFftsPerInterval;
    private int numberOfFftsCounter;
    private int rmsSpectrumLength;
    private double[] leftRmsMagnitudeSum;
    private double[] rightRmsMagnitudeSum;
    private int fftLength;

    public IntervalMagnitudeFftAudioDataReaderListener(float frameRate, int sampleSizeInBits) {
        this.frameRate = frameRate;
        // 2 << (bits - 2) equals 2^(bits-1), so 16-bit audio gives 32767 and minDecibel about
        // -90.3 dB.
        maxAmplitude = (2 << (sampleSizeInBits - 2)) - 1;
        minDecibel = 20d * log10(1d / maxAmplitude);
        calcNumberOfFftsPerMeasurement();
    }

    @Override
    public final void fftReaderUpdate(double[][] leftSpectrum, double[][] rightSpectrum) {
        // The reader passes the same array for identical channels, so mono is detected by
        // reference.
        boolean omitRight = leftSpectrum == rightSpectrum;
        double[] leftMagnitude = hypot(
                normalizeSpectralDensity(realSpectrum(leftSpectrum)));
        double[] rightMagnitude = omitRight ? null : hypot(
                normalizeSpectralDensity(realSpectrum(rightSpectrum)));
        final int length = leftMagnitude.length;
        // Sums are allocated at the first update of each interval and sized to that spectrum; the
        // right sum exists only if that first update was stereo.
        if (leftRmsMagnitudeSum == null) {
            rmsSpectrumLength = length;
            leftRmsMagnitudeSum = new double[rmsSpectrumLength];
            if (!omitRight) {
                rightRmsMagnitudeSum = new double[rmsSpectrumLength];
            }
        }
        // A stereo update arriving after a mono start leaves the right channel out for the rest of
        // the interval.
        omitRight = omitRight || rightRmsMagnitudeSum == null;
        for (int n = min(length, rmsSpectrumLength), i = 0; i < n; ++i) {
            // 1/√2 turns a sine's peak magnitude into its RMS value.
            leftRmsMagnitudeSum[i] += leftMagnitude[i] * oneDividedBySqrtTwo;
            if (!omitRight) {
                if (rightMagnitude != null) {
                    rightRmsMagnitudeSum[i] += rightMagnitude[i] * oneDividedBySqrtTwo;
                }
            }
        }
        ++numberOfFftsCounter;
        // E.g. 44100 Hz, 60 ms and FFT length 1024 give 2646 samples per interval and an update
        // every 2 FFTs.
        if (numberOfFftsPerInterval > 0 && numberOfFftsCounter % numberOfFftsPerInterval == 0) {
            numberOfFftsCounter = 0;
            for (int n = min(length, rmsSpectrumLength), i = 0; i < n; ++i) {
                double leftRmsSum = leftRmsMagnitudeSum[i];
                if (leftRmsSum != 0d) {
                    double leftRms = leftRmsSum / numberOfFftsPerInterval;
                    // The mapping sends 0 dB to 1 and minDecibel to 0, so about -45 dB at 16 bits
                    // gives 0.5; bins whose sum is 0 stay 0.
                    final double leftRmsDB = 20d * log10(leftRms / maxAmplitude);
                    // temporarily save normalized values (0 .. 1) in magnitudeSum
                    leftRmsMagnitudeSum[i] = leftRmsDB > 0 ? 1d : (minDecibel - leftRmsDB) / minDecibel;
                }
                if (!omitRight) {
                    double rightRmsSum = rightRmsMagnitudeSum[i];
                    if (rightRmsSum != 0d) {
                        double rightRms = rightRmsSum / numberOfFftsPerInterval;
                        final double rightRmsDB = 20d * log10(rightRms / maxAmplitude);
                        // temporarily save normalized values (0 .. 1) in magnitudeSum
                        rightRmsMagnitudeSum[i] = rightRmsDB > 0 ? 1d : (minDecibel - rightRmsDB) / minDecibel;
                    }
                }
            }
            // For mono both arguments are the same array.
            update(leftRmsMagnitudeSum, omitRight ? leftRmsMagnitudeSum : rightRmsMagnitudeSum);
            // Dropping the arrays gives the next interval fresh ones, so the arrays passed to
            // update are not overwritten later.
            leftRmsMagnitudeSum = null;
            rightRmsMagnitudeSum = null;
        }
    }

    protected /* Template Method */ abstract void update(double[] leftMagnitudeSum, double[] rightMagnitudeSum);

    public int getIntervalInMilliseconds() {
        return intervalInMilliseconds;
    }

    public void setIntervalInMilliseconds(int interval) {
        this.intervalInMilliseconds = interval;
        calcNumberOfFftsPerMeasurement();
    }

    @Override
    public void fftLengthChanged(int oldFftLength, int newFftLength) {
        fftLength = newFftLength;
        calcNumberOfFftsPerMeasurement();
    }

    private void calcNumberOfFftsPerMeasurement() {
        if (fftLength > 0) {
            // Integer division drops a partial FFT; an FFT longer than the interval's samples
            // gives 0, which turns updates off.
            final int numberOfValuesPerMeasurement = (int) (frameRate / (1000f / intervalInMilliseconds));
            numberOfFftsPerInterval = numberOfValuesPerMeasurement / fftLength;
        }
    }
}
