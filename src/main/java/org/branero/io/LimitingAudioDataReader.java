package org.branero.io;

import java.io.IOException;

/**
 * Clamps every sample of its source to the range of the given sample size, e.g. -32768..32767 for
 * 16 bits, since summed signals can exceed it.
 */
public class LimitingAudioDataReader extends DelegatingAudioDataReader {

    private final int min;
    private final int max;

    public LimitingAudioDataReader(AudioDataReader reader, int sampleSizeInBits) {
        super(reader);
        max = (1 << (sampleSizeInBits - 1)) - 1;
        min = -(1 << (sampleSizeInBits - 1));
    }

    @Override
    public int read(int[] data) throws IOException {
        int len = super.read(data);
        for (int i = 0; i < len; i++) {
            if (data[i] > max) {
                data[i] = max;
            } else if (data[i] < min) {
                data[i] = min;
            }
        }
        return len;
    }
}
