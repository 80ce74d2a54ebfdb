/*
 * Holds one level reading for a frame: the frame, a frame latency, a sample maximum, and, for each
 * of left and right, a peak in decibels, a peak sample, a peak sqrt factor and a clip flag.
 * Setters store values as given, with no validation and nothing derived between fields, and every
 * field starts at zero or false. FRAME_COMPARATOR sorts readings by ascending frame.
 */
package org.branero.ui;

import java.util.Comparator;

@Deprecated
public class LevelEvent {

    /**
     * Orders by frame only, ascending. Events with equal frames compare as 0, so a TreeSet built
     * with this comparator keeps only one of them. Example: frames 50 and 100 give a negative
     * result, so 50 sorts first.
     */
    public static final Comparator<LevelEvent> FRAME_COMPARATOR = new Comparator<LevelEvent>() {

        @Override
        public int compare(LevelEvent o1, LevelEvent o2) {
            return Long.valueOf(o1.frame).compareTo(Long.valueOf(o2.frame));
        }

    };

    /**
     * Frame position the reading belongs to; it is the only field the comparator uses.
     */
    private long frame;
    private long frameLatency;
    private float sampleMaximum;
    private float leftPeakInDecibel;
    private float rightPeakInDecibel;
    private float leftPeakSample;
    private float rightPeakSample;
    private float leftPeakSqrtFactor;
    private float rightPeakSqrtFactor;
    private boolean leftClip;
    private boolean rightClip;

    /**
     * @return the frame
     */
    public long getFrame() {
        return frame;
    }

    /**
     * @param frame
     *            the frame to set
     */
    public void setFrame(long frame) {
        this.frame = frame;
    }

    /**
     * @return the leftPeakInDecibel
     */
    public float getLeftPeakInDecibel() {
        return leftPeakInDecibel;
    }

    /**
     * @param leftPeakInDecibel
     *            the leftPeakInDecibel to set
     */
    public void setLeftPeakInDecibel(float leftPeakInDecibel) {
        this.leftPeakInDecibel = leftPeakInDecibel;
    }

    public float getRightPeakInDecibel() {
        return rightPeakInDecibel;
    }

    public void setRightPeakInDecibel(float rightPeakInDecibel) {
        this.rightPeakInDecibel = rightPeakInDecibel;
    }

    public float getSampleMaximum() {
        return sampleMaximum;
    }

    public void setSampleMaximum(float sampleMaximum) {
        this.sampleMaximum = sampleMaximum;
    }

    public float getLeftPeakSample() {
        return leftPeakSample;
    }

    public void setLeftPeakSample(float leftPeakSample) {
        this.leftPeakSample = leftPeakSample;
    }

    public float getRightPeakSample() {
        return rightPeakSample;
    }

    public void setRightPeakSample(float rightPeakSample) {
        this.rightPeakSample = rightPeakSample;
    }

    @Override
    public String toString() {
        // Example: frame 10 with peaks -3.5 and -6.0 prints "10 -3.5 -6.0"; the other fields are
        // left out.
        return frame + " " + leftPeakInDecibel + " " + rightPeakInDecibel;
    }

    public float getRightPeakSqrtFactor() {
        return rightPeakSqrtFactor;
    }

    public void setRightPeakSqrtFactor(float rightPeakSqrtFactor) {
        this.rightPeakSqrtFactor = rightPeakSqrtFactor;
    }

    public float getLeftPeakSqrtFactor() {
        return leftPeakSqrtFactor;
    }

    public void setLeftPeakSqrtFactor(float leftPeakSqrtFactor) {
        this.leftPeakSqrtFactor = leftPeakSqrtFactor;
    }

    public boolean isLeftClip() {
        return leftClip;
    }

    public void setLeftClip(boolean leftClip) {
        this.leftClip = leftClip;
    }

    public boolean isRightClip() {
        return rightClip;
    }

    public void setRightClip(boolean rightClip) {
        this.rightClip = rightClip;
    }

    public long getFrameLatency() {
        return frameLatency;
    }

    public void setFrameLatency(long frameLatency) {
        this.frameLatency = frameLatency;
    }

}
