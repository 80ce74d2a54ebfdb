package org.branero.io;

/**
 * Tells reader chains which project frame is audible or captured right now. Callers accept a null
 * FrameObserver.
 */
public interface FrameObserver {

    /**
     * @return The project frame that is audible or captured now.
     */
    long getCurrentFramePosition();

    /**
     * Maps the current position of the observed line to the given project frame.
     */
    void setFramePosition(long framePosition);

    /**
     * @return How many frames the reader is ahead of the current frame position, never negative.
     */
    long getLatencyInFrames();

    /**
     * @return The project frame the reader has reached, the current frame plus the latency.
     */
    long getReaderFramePosition();
}
