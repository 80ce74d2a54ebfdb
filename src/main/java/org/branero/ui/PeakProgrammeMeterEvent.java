package org.branero.ui;

/**
 * The peak programme meter event.
 *
 * This meter event includes the single audio sample values, the peak values
 * and a clipping indicator.
 */
public class PeakProgrammeMeterEvent {

    /** audio sample values */
    private float leftValue, leftPeakValue, rightValue, rightPeakValue;

    /** The maximum peak values in decibel magnitude */
    private float leftPeakInDecibel, rightPeakInDecibel;

    /** true if a clipping occurred, false otherwise */
    private boolean leftClip, rightClip;

    /**
     * Gets the normalized left audio sample value
     * @return The left audio sample value. When using 16 bit audio, then the 
     * unmodified value range is -32768 to 32767 and the normalized value range
     * is -1f to 1f. A normalized value exceeding the range indicates a clipping
     */
    public float getLeftValue() {
        // No field is clamped or checked, so a value beyond -1f to 1f is returned exactly as it
        // was set.
        return leftValue;
    }

    /**
     * Sets the normalized left audio sample value
     * @param leftValue The left audio sample value
     */
    public void setLeftValue(final float leftValue) {
        // Stored unchanged. Clipping is recorded separately through setLeftClip and is never
        // derived from this value here.
        this.leftValue = leftValue;
    }

    /**
     * Gets the normalized peak value of the unsigned left audio samples
     * @return The peak value
     */
    public float getLeftPeakValue() {
        // Peaks are taken from unsigned samples, so a peak is 0f or more while a sample value may
        // be negative.
        return leftPeakValue;
    }

    /**
     * Sets the normalized peak value of the unsigned left audio samples
     * @param leftPeakValue The peak value of the unsigned audio samples
     */
    public void setLeftPeakValue(final float leftPeakValue) {
        this.leftPeakValue = leftPeakValue;
    }

    /**
     * Gets the normalized right audio sample value. When using 16 bit audio, then the
     * unmodified value range is -32768 to 32767 and the normalized value range
     * is -1f to 1f. A normalized value exceeding the range indicates a clipping
     * @return The right sample
     */
    public float getRightValue() {
        return rightValue;
    }

    /**
     * Sets the normalized right audio sample value
     * @param rightValue The right audio sample value 
     */
    public void setRightValue(final float rightValue) {
        this.rightValue = rightValue;
    }

    /**
     * Gets the normalized peak value of the unsigned right audio samples
     * @return The peak value
     */
    public float getRightPeakValue() {
        return rightPeakValue;
    }

    /**
     * Sets the normalized peak value of the unsigned right audio samples
     * @param rightPeakValue The peak value of the unsigned audio samples
     */
    public void setRightPeakValue(final float rightPeakValue) {
        this.rightPeakValue = rightPeakValue;
    }

    /**
     * Returns a state whether there was a clipping on the left channel
     * @return true if there was a clipping on the left channel, false otherwise
     */
    public boolean isLeftClip() {
        // All fields start at zero and false, so a new event reports no clipping until a flag is
        // set explicitly.
        return leftClip;
    }

    /**
     * Sets a state whether there was a clipping on the left channel
     * @param leftClip true if there was a clipping on the left channel, false otherwise
     */
    public void setLeftClip(final boolean leftClip) {
        this.leftClip = leftClip;
    }

    /**
     * Returns a state whether there was a clipping on the right channel
     * @return true if there was a clipping on the right channel, false otherwise
     */
    public boolean isRightClip() {
        return rightClip;
    }

    /**
     * Sets a state whether there was a clipping on the right channel
     * @param rightClip true if there was a clipping on the right channel, false otherwise
     */
    public void setRightClip(final boolean rightClip) {
        this.rightClip = rightClip;
    }

    /**
     * Gets the maximum peak values in decibel magnitude for the left channel
     * @return The left peak in decibel
     */
    public float getLeftPeakInDecibel()
    {
        // This class does no conversion between the linear peak values and the decibel values. The
        // producer has to set both so they agree.
        return leftPeakInDecibel;
    }

    /**
     * Sets the maximum peak values in decibel magnitude for the left channel
     * @param leftPeakInDecibel The left peak in decibel
     */
    public void setLeftPeakInDecibel(final float leftPeakInDecibel)
    {
        this.leftPeakInDecibel = leftPeakInDecibel;
    }

    /**
     * Gets the maximum peak values in decibel magnitude for the right channel
     * @return The right peak in decibel
     */
    public float getRightPeakInDecibel()
    {
        return rightPeakInDecibel;
    }

    /**
     * Sets the maximum peak values in decibel magnitude for the right channel
     * @param rightPeakInDecibel The right peak in decibel
     */
    public void setRightPeakInDecibel(final float rightPeakInDecibel)
    {
        this.rightPeakInDecibel = rightPeakInDecibel;
    }
}
