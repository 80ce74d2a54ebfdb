/*
 * Turns an AudioFileSequence into one stream of interleaved samples, starting at frame 0 or at a
 * seek position and ending at the sequence's maximum frame. Each read clears the buffer, asks the
 * sequence for the files that overlap the requested block and copies each file's samples into the
 * block at the right position, in sequence order, so later files are written last. One reader per
 * file is opened on first use and kept until close. After stop, read returns -1.
 */
package org.branero.devices.recording;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataUtil;

public class FileSequenceAudioDataReader implements AudioDataReader {

    private final AudioFileSequence audioFileSequence;
    private long currentFramePosition;
    private Map<AudioFile, AudioDataReader> openAudioDataReaders = new HashMap<>();
    private boolean stopped;
    /**
     * Computed once in the constructor, so files added or moved later do not extend how far the
     * read goes.
     */
    private final long maxFrame;

    public FileSequenceAudioDataReader(AudioFileSequence audioFileSequence) {
        this.audioFileSequence = audioFileSequence;
        this.maxFrame = audioFileSequence.getMaxFrame();
    }

    @Override
    public int read(int[] sampleData) throws IOException {
        if (stopped) {
            return - 1;
        }
        long framePosition = currentFramePosition;
        if (framePosition >= maxFrame) {
            return - 1;
        }
        final int dataLengthInSamples = sampleData.length;
        // Zeroing the buffer leaves silence wherever no file covers the block.
        Arrays.fill(sampleData, 0);
        // Two interleaved samples per frame
        long endFrame = framePosition + dataLengthInSamples / 2;
        final Collection<AudioFile> filesInRange = audioFileSequence.getFilesByRange(framePosition, endFrame);
        for (AudioFile file : filesInRange) {
            final AudioDataReader reader = getAudioDataReader(file);
            final long fileOffset = file.getFrameOffset();
            if (framePosition >= fileOffset) {
                final long readerPosition = framePosition - fileOffset;
                reader.seek(readerPosition);
                AudioDataUtil.readFully(reader, sampleData);
            } else {
                // The file starts inside the block. Example: position 100, 1024 samples, offset
                // 300 gives a gap of 200 frames, a buffer of 1024 - 400 = 624 samples, and a copy
                // starting at index 400.
                final int readerBeginPosition = (int) (fileOffset - framePosition);
                final int sampleBufferSize = dataLengthInSamples - readerBeginPosition * 2;
                int[] sampleBuffer = new int[sampleBufferSize];
                reader.seek(0L);
                int readSampleLength = AudioDataUtil.readFully(reader, sampleBuffer);
                if (readSampleLength > 0) {
                    System.arraycopy(sampleBuffer, 0, sampleData, readerBeginPosition * 2, readSampleLength);
                }
            }
        }
        // The position advances by the whole block even when no file covered it, so gaps come out
        // as silence.
        currentFramePosition = endFrame;
        return dataLengthInSamples;
    }

    private AudioDataReader getAudioDataReader(AudioFile file) throws IOException {
        // The reader is reused on every read; the seek calls above set its position each time, so
        // a cached reader does not need to be at any particular frame.
        AudioDataReader audioDataReader = openAudioDataReaders.get(file);
        if (audioDataReader == null) {
            audioDataReader = file.getAudioDataReader();
            openAudioDataReaders.put(file, audioDataReader);
        }
        return audioDataReader;
    }

    @Override
    public void close() throws IOException {
        for (AudioDataReader reader : openAudioDataReaders.values()) {
            if (reader != null) {
                reader.close();
            }
        }
        openAudioDataReaders.clear();
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void seek(long framePosition) {
        // Only moves the position; the per-file readers are seeked again on the next read.
        currentFramePosition = framePosition;
    }

}
