package org.branero.io;

import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Maps the frame position of a line to the project's frame position. For a SourceDataLine the
 * latency is its buffer, which playback keeps full; a TargetDataLine has none.
 */
public class LineFrameObserver implements FrameObserver {

    private final DataLine line;

    /**
     * Project frame minus line frame.
     */
    private volatile long offset;

    public LineFrameObserver(DataLine line) {
        this.line = line;
    }

    @Override
    public long getCurrentFramePosition() {
        return offset + line.getLongFramePosition();
    }

    @Override
    public void setFramePosition(long framePosition) {
        offset = framePosition - line.getLongFramePosition();
    }

    @Override
    public long getLatencyInFrames() {
        if (line instanceof SourceDataLine) {
            // Not the bytes queued now: that changes with every block, and each change rebuilds
            // DelayedBlockAudioDataReader's delay line, so the meters would show only silence.
            return line.getBufferSize() / line.getFormat().getFrameSize();
        }
        return 0;
    }

    @Override
    public long getReaderFramePosition() {
        return getCurrentFramePosition() + getLatencyInFrames();
    }
}
