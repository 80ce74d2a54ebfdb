/*
 * Generates sine, saw, triangle, noise or silence into interleaved stereo int arrays, writing the
 * same value to the left and right slot of each frame. The peak is amplitude times the largest
 * positive sample for the given bit size. The per-frame increments stay zero until setFrequency is
 * called, so until then sine holds at its peak and saw and triangle stay at 0. The waveform state
 * (sample, dt and direction) persists between reads, so consecutive reads continue the same
 * signal. Static helpers also build test arrays of doubles.
 */
package org.branero.io;

import java.util.Arrays;
import java.util.Random;

public class SignalGeneratorAudioDataReader implements AudioDataReader {

    public enum SignalType {
        Sine,
        Saw,
        Triangle,
        Noise,
        Silence
    }

    private final int sampleMaximum;
    private final float frameRate;
    private final int samplePeakToPeakAmplitudeSize;
    private SignalType signalType = SignalType.Sine;
    private float frequency = 1000f; // Hz
    /**
     * Zero until setFrequency is called. With a zero increment the cosine stays at 1, so the sine
     * output stays at its peak.
     */
    private double cosineIncrement;
    private float linearSampleIncrement;
    private float amplitude = 1;
    private float level = 0;
    /**
     * Frame counter for the sine. It only increases and is never reset.
     */
    private long dt;
    private boolean stopped;
    private int sample;
    private boolean incrementTriangle;
    private Random random;

    public SignalGeneratorAudioDataReader(int sampleSize, float frameRate) {
        this(sampleSize, frameRate, SignalType.Sine);
    }

    public SignalGeneratorAudioDataReader(int sampleSize, float frameRate, SignalType signalType) {
        // For 16 bits, 2 << 14 is 32768, so the maximum is 32767, and 2 << 15 is 65536, so the
        // peak-to-peak size is 65535.
        sampleMaximum = (2 << (sampleSize - 2)) - 1;
        samplePeakToPeakAmplitudeSize = ((2 << (sampleSize - 1)) - 1);
        this.frameRate = frameRate;
        random = new Random();
        this.signalType = signalType;
    }

    /**
     * @see org.branero.io.AudioDataReader#read(int[])
     */
    public int read(int[] data) {
        // After stop, every read reports end of data.
        if(stopped) return -1;
        int len = data.length;

        // For example, amplitude 0.5 at 16 bits gives a peak of 16383.5 and a peak-to-peak of
        // 32767.
        double amp = amplitude * sampleMaximum;
        int peakToPeak = (int) (amplitude * samplePeakToPeakAmplitudeSize);

        switch(signalType) {
            case Sine: sine(data, amp); break;
            case Saw: saw(data, amp); break;
            case Triangle: triangle(data, amp); break;
            case Noise: noise(data, amp, peakToPeak); break;
            default: Arrays.fill(data, 0);
        }

        return len;
    }

    private void noise(int[] data, double amp, int peakToPeak) {
        for (int l=0, r=1, n=data.length; l<n; l+=2, r+=2) {
            // With amplitude 1 at 16 bits, nextInt gives 0..65534, and subtracting 32768 yields
            // -32768..32766. The zero check avoids calling nextInt with 0.
            sample = peakToPeak == 0 ? 0 : random.nextInt(peakToPeak) - (int) amp - 1;
            data[l] = sample;
            data[r] = sample;
        }
    }

    private void triangle(int[] data, double amp) {
        for (int l=0, r=1, n=data.length; l<n; l+=2, r+=2) {
            if(incrementTriangle) {
                // The compound assignment casts the sum back to int, so the fractional part of the
                // increment is dropped on each frame.
                sample += linearSampleIncrement;
            } else {
                sample -= linearSampleIncrement;
            }
            // The direction flips once the sample reaches plus or minus the peak, so it can
            // overshoot by up to one increment.
            if(sample >= (int) amp) {
                incrementTriangle = false;
            } else
            if(sample <= (int) -amp) {
                incrementTriangle = true;
            }
            data[l] = sample;
            data[r] = sample;
        }
    }

    private void saw(int[] data, double amp) {
        for (int l=0, r=1, n=data.length; l<n; l+=2, r+=2) {
            sample += linearSampleIncrement;
            if(sample >= (int) amp) {
                // On reaching the peak the saw jumps straight to the negative peak.
                sample = (int) -amp;
            }
            data[l] = sample;
            data[r] = sample;
        }
    }

    private void sine(int[] data, double amp) {
        for (int l=0, r=1, n=data.length; l<n; l+=2, r+=2) {
            // Cosine is used, so the wave starts at its peak.
            sample = (int) (amp * Math.cos(cosineIncrement * dt++));
            data[l] = sample;
            data[r] = sample;
        }
    }

    /**
     * @see org.branero.io.AudioDataReader#close()
     */
    public void close() {}

    public void stop() {
        stopped = true;
    }

    public SignalType getSignalType() {
        return signalType;
    }

    public void setSignalType(SignalType signalType) {
        this.signalType = signalType;
    }

    public float getFrequency() {
        return frequency;
    }

    /**
     * Sets the frequency of this sampler in Hz.
     * @param frequency the frequency to be used for this sampler (Hz).
     */
    public void setFrequency(float frequency) {
        // Negative values are clamped to 0. At 0 the frames per cycle become infinite and the
        // linear increment becomes 0.
        if(frequency < 0) frequency = 0;
        this.frequency = frequency;
        cosineIncrement = 2 * Math.PI * frequency / frameRate;
        float framesPerCycle = frameRate / frequency;
        // For example, 1000 Hz at 44100 frames per second gives 44.1 frames per cycle and an
        // increment of about 743 at 16 bits.
        linearSampleIncrement = sampleMaximum / framesPerCycle;
    }

    public float getAmplitude() {
        return amplitude;
    }

    /**
     * Calculates "level" in dB.
     * @param amplitude
     */
    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
        // Keeps level and amplitude consistent. Amplitude 0.5 gives about -6.02 dB, and 0 gives
        // negative infinity.
        level = 20f * (float) Math.log10(amplitude);
    }

    public void setLevel(float level) {
        this.level = level;
        float exp = level / 20f;
        // The inverse of setAmplitude. For example, -6 dB gives an amplitude of about 0.501.
        amplitude = (float) Math.pow(10, exp);
    }

    public float getSampleMaximum() {
        return sampleMaximum;
    }

    public float getLevel() {
        return level;
    }

    /**
     * Does nothing, so the generator's position is unchanged.
     */
    public void seek(long samplePosition) {}

    /**
     * Example use:
     * double[] sin = new double[4410];
     * createSin(sin, 1, 100.0);
     */
    public static double[] createSin(double[] x, double amplitude, double frequency) {
        int n = x.length;
        // Here frequency means cycles across the whole array, not Hz. For example, 100 over 4410
        // entries draws 100 full cycles. The array is filled in place and returned.
        double k = 2 * Math.PI * frequency / n;
        for(int i=0; i<n; i++) {
            x[i] = amplitude * Math.sin(k * i);
        }
        return x;
    }


    /**
     * Example use:
     * double[] cos = new double[4410];
     * createCos(cos, 1, 100.0);
     */
    public static double[] createCos(double[] x, double amplitude, double frequency) {
        int n = x.length;
        double k = 2 * Math.PI * frequency / n;
        for(int i=0; i<n; i++) {
            x[i] = amplitude * Math.cos(k * i);
        }
        return x;
    }

    public static double[] createNoise(int n) {
        double[] random = new double[n];
        for(int i=0; i<n; i++) {
            // Each value falls in the range -1 inclusive to 1 exclusive.
            random[i] = Math.random() * 2 - 1;
        }
        return random;
    }

    public static int[] createTestSine(float frequency) {
        int sampleSize = 16;
        float sampleRate = 44100f;
        SignalGeneratorAudioDataReader signal = new SignalGeneratorAudioDataReader(sampleSize, sampleRate);
        signal.setFrequency(frequency);
        signal.setSignalType(SignalType.Sine);

        // 4410 ints hold 2205 stereo frames. The rest of the 88200-int result stays zero.
        int[] sin = new int[4410];
        signal.read(sin);

        int[] testdata = new int[88200];
        System.arraycopy(sin, 0, testdata, 0, sin.length);

        signal.close();
        return testdata;
    }
}
