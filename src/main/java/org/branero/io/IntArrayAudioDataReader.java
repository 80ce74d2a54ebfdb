package org.branero.io;

/**
 * Reads interleaved stereo samples from an int array, in order, and returns -1 at its end.
 */
public class IntArrayAudioDataReader implements AudioDataReader {

    private final int[] stereoData;
    private int position;
    private boolean stopped;

    public IntArrayAudioDataReader(int[] stereoData) {
        this.stereoData = stereoData;
    }

    @Override
    public int read(int[] data) {
        if (stopped || position >= stereoData.length) {
            return -1;
        }
        int len = Math.min(data.length, stereoData.length - position);
        System.arraycopy(stereoData, position, data, 0, len);
        position += len;
        return len;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    /**
     * Moves to the given frame, two ints per frame.
     */
    @Override
    public void seek(long framePosition) {
        position = (int) Math.min(2 * framePosition, stereoData.length);
    }

    @Override
    public void close() {
    }
}
