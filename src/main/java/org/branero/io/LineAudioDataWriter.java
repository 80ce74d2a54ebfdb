package org.branero.io;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.branero.model.AudioMixer;

/**
 * Writes to a SourceDataLine of the playback mixer of {@link AudioMixer}. The line is started once
 * the playback buffer size of AudioMixer has been written, or earlier when its buffer is full.
 */
public class LineAudioDataWriter implements AudioDataWriter {

    private final SourceDataLine line;
    private final boolean monoConversion;
    private final boolean bigEndian;
    private final int startThresholdInSamples;
    private long writtenSamples;
    private boolean started;

    public LineAudioDataWriter(AudioFormat format) throws AudioIOException {
        monoConversion = (format.getChannels() == 1);
        bigEndian = format.isBigEndian();
        AudioMixer audioMixer = AudioMixer.getInstance();
        startThresholdInSamples = audioMixer.getPlaybackBufferSizeInSamples();
        try {
            line = (SourceDataLine) audioMixer.getPlaybackMixer().getMixer().getLine(new DataLine.Info(SourceDataLine.class, format));
            line.open(format);
        } catch (LineUnavailableException e) {
            throw new AudioIOException("Playback line for " + format + " is not available.", e);
        }
    }

    /**
     * @param b Interleaved stereo samples, also for a mono line.
     */
    @Override
    public int write(int[] b, int off, int len) throws IOException {
        byte[] bytes = RawAudioDataWriter.toBytes(b, off, len, monoConversion, bigEndian);
        // A line that is not started blocks write forever once its buffer is full.
        if (!started && line.available() < bytes.length) {
            start();
        }
        line.write(bytes, 0, bytes.length);
        writtenSamples += len;
        if (!started && writtenSamples >= startThresholdInSamples) {
            start();
        }
        return len;
    }

    private void start() {
        started = true;
        line.start();
    }

    public SourceDataLine getLine() {
        return line;
    }

    /**
     * Plays what is left in the line, then stops and closes it.
     */
    @Override
    public void close() throws IOException {
        // drain blocks on a line that was never started.
        if (!started) {
            start();
        }
        line.drain();
        line.stop();
        line.close();
    }
}
