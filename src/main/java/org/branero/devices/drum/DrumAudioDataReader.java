/*
 * Renders a drum rhythm as int data with two samples per frame by adding drum clips into the
 * buffer at precomputed frame offsets. Construction and the setters derive frames per pulse from
 * tempo and frame rate, then frames per beat, the rhythm length and a flat list of hits with
 * absolute start and end frames. Any change of schema, rhythm or tempo must rerun
 * computeFramesPerBeat so that the hits and the length agree. read mixes every hit that overlaps
 * the current window and advances the position; with repeat on, the position wraps modulo the
 * rhythm length.
 */
package org.branero.devices.drum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.branero.io.AudioDataReader;

public class DrumAudioDataReader implements AudioDataReader {

    private DrumSchema drumSchema;

    private DrumRhythm rhythm;

    private final float frameRate;

    /**
     * frameRate * 60 / pulsesPerMinute, truncated; for example 44100 frames/s at 80 per minute
     * gives 33075.
     */
    private int framesPerPulse;

    private long currentFramePosition;

    private boolean stopped;

    /**
     * totalBeatCount * framesPerBeat; without repeat, read returns -1 once the position reaches
     * it.
     */
    private long rhythmFrameCount;

    /**
     * Für jedes DrumHit in {@link DrumRhythm#getAllBeats()} ein
     * DrumHit-Objekt (als Kopie) mit dem globalen startFrame und endFrame.
     */
    private Collection<DrumHit> hits;

    private int totalBeatCount;

    /**
     * Stays 1 until initRhythm copies the rhythm's value.
     */
    private int beatsPerPulse = 1;

    private int framesPerBeat;

    private boolean repeat = false;

    public DrumAudioDataReader(DrumSchema drumSchema, DrumRhythm rhythm,
            float beatsPerMinute, float frameRate) {

        this.drumSchema = drumSchema;

        this.frameRate = frameRate;

        initRhythm(rhythm);

        initPulsesPerMinute(beatsPerMinute);
        computeFramesPerBeat();
    }

    @Override
    public int read(int[] data) {

        if (stopped) {
            return -1;
        }

        // With repeat on, the position keeps growing past the end, and the modulo below maps it
        // back into the rhythm.
        if (!repeat && currentFramePosition >= rhythmFrameCount) {
            return -1;
        }

        // Zero-filled because mix adds into the target instead of overwriting it.
        Arrays.fill(data, 0);

        // A single read never crosses the rhythm end: 10 frames before the end with a 1024-int
        // buffer it returns 20, and the next call starts at frame 0 if repeating.
        int readSamples = readClipSamplesForPosition(
                currentFramePosition % rhythmFrameCount, data);
        // Two samples per frame, so the sample count is halved.
        currentFramePosition += readSamples / 2;
        return readSamples;
    }

    /**
     * Return the number of read samples.
     */
    int readClipSamplesForPosition(long startFramePosition, int[] target) {

        int targetLength = target.length;
        long frameLength = targetLength / 2;

        // The window is clipped at the rhythm end, so a short final chunk is returned rather than
        // wrapping mid-buffer.
        long endFramePosition = Math.min(startFramePosition + frameLength,
                rhythmFrameCount);

        for (DrumHit drumHit : hits) {
            long hitStartFrame = drumHit.getStartFrame();
            long hitEndFrame = drumHit.getEndFrame();

            // Overlap test against the window; because of >=, a hit whose end frame equals
            // startFramePosition is still passed to mix.
            if (hitStartFrame < endFramePosition
                    && hitEndFrame >= startFramePosition) {
                mix(drumHit, startFramePosition, target);
            }
        }

        // Samples actually covered, which is the window's frames times two.
        return ((int)(endFramePosition - startFramePosition)) * 2;
    }

    /** Mixes the clip of the hit into target; used by {@link #readClipSamplesForPosition(long, int[])}. */
    void mix(DrumHit hit, long relativeFramePosition, int[] target) {
        long hitStartFrame = hit.getStartFrame();

        int clipStartFramePosition;
        int targetStartFramePosition;

        // For a window starting at frame 1000, a hit at 900 starts 100 frames into its clip at
        // buffer frame 0, and a hit at 1100 starts its clip at buffer frame 100.
        if (hitStartFrame < relativeFramePosition) {
            clipStartFramePosition = (int)(relativeFramePosition - hitStartFrame);
            targetStartFramePosition = 0;
        } else {
            clipStartFramePosition = 0;
            targetStartFramePosition = (int)(hitStartFrame - relativeFramePosition);
        }

        DrumClip clip = drumSchema.getDrumClip(hit.getId());
        int[] clipData = clip.getClipData();
        // Frame offsets are doubled to become sample indices.
        mix(clipData, clipStartFramePosition * 2, target,
                targetStartFramePosition * 2);
    }

    void mix(final int[] sourceSamples, final int sourceStartIndex,
            final int[] targetSamples, final int targetStartIndex) {
        int sourceLength = sourceSamples.length - sourceStartIndex;
        int targetLength = targetSamples.length - targetStartIndex;

        // Only the range present in both arrays is copied; a start index past the end gives a
        // non-positive length and nothing is mixed.
        int length = Math.min(sourceLength, targetLength);

        for (int i = 0, s = sourceStartIndex, d = targetStartIndex; i < length; i++, s++, d++) {
            int sourceSample = sourceSamples[s];
            int targetSample = targetSamples[d];

            // Sums are not limited here, so overlapping hits can exceed the sample range.
            targetSamples[d] = sourceSample + targetSample;
        }
    }

    @Override
    public void close() {
        // Once stopped, read returns -1 for good; seek does not clear the flag.
        stopped = true;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void seek(long framePosition) {
        // Not clamped: past the end, a non-repeating reader returns -1, and a repeating one wraps.
        currentFramePosition = framePosition;
    }

    public DrumRhythm getRhythm() {
        return rhythm;
    }

    private void initRhythm(DrumRhythm rhythm) {
        this.rhythm = rhythm;

        totalBeatCount = rhythm.getAllBeats().size();
        // A rhythm without beats would give a zero rhythm length and a modulo by zero in read.
        if (totalBeatCount == 0) {
            throw new IllegalArgumentException("The Rhythm '"
                    + rhythm.getName() + "' has no beats.");
        }

        beatsPerPulse = rhythm.getBeatsPerPulse();
    }

    public void setDrumSchemaAndRhythm(DrumSchema drumSchema,
            DrumRhythm rhythm) {

        this.drumSchema = drumSchema;

        initRhythm(rhythm);
        computeFramesPerBeat();
    }

    private void initPulsesPerMinute(float pulsesPerMinute) {
        // A non-positive tempo is treated as 1 per minute, which avoids a division by zero.
        if (pulsesPerMinute <= 0) {
            pulsesPerMinute = 1;
        }

        float pulsesPerSecond = pulsesPerMinute / 60.0f;

        framesPerPulse = (int)(frameRate / pulsesPerSecond);
    }

    public void setPulsesPerMinute(float pulsesPerMinute) {
        initPulsesPerMinute(pulsesPerMinute);
        computeFramesPerBeat();
    }

    private void computeFramesPerBeat() {
        // For example, 33075 frames per pulse with 4 beats per pulse gives 8268.75, rounded to
        // 8269.
        framesPerBeat = Math.round((float)framesPerPulse / beatsPerPulse);
        rhythmFrameCount = totalBeatCount * framesPerBeat;

        computeHitStartAndEndFrames();
    }

    private void computeHitStartAndEndFrames() {
        Collection<DrumHit> hits = new ArrayList<DrumHit>();
        long beatStartFrame = 0;
        for (DrumBeat beat : rhythm.getAllBeats()) {
            for (DrumHit drumHit : beat.getHits()) {
                DrumClip clip = drumSchema.getDrumClip(drumHit.getId());
                // Clip length is in samples; halved to frames.
                int frameLength = clip.getLength() / 2;
                long hitEndFrame = beatStartFrame + frameLength;

                DrumHit hit = new DrumHit(drumHit.getId());
                hit.setStartFrame(beatStartFrame);
                hit.setEndFrame(hitEndFrame);

                hits.add(hit);
            }

            // The start advances for every beat, including those without hits, so empty beats act
            // as rests.
            beatStartFrame += framesPerBeat;
        }
        // A new list replaces the field whole instead of being filled in place.
        this.hits = hits;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public DrumSchema getDrumSchema() {
        return drumSchema;
    }

    long getRhythmFrameCount() {
        return rhythmFrameCount;
    }

    int getFramesPerBeat() {
        return framesPerBeat;
    }
}
