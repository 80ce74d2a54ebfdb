package org.branero.io;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.branero.model.AudioMixer;

/**
 * Reads from a TargetDataLine, which is opened with the given format and started on construction.
 * Once stopped or closed, read returns -1. While not stopable or not closable, stop() or close()
 * do nothing, so the line outlives the reader chains built on it.
 */
public class LineAudioDataReader extends UnifiedAudioDataReader {

    private final AudioFormat format;
    private final TargetDataLine line;
    private volatile boolean stopped;
    private boolean stopable = true;
    private boolean closable = true;

    /**
     * Opens the line on the capture mixer of {@link AudioMixer}.
     */
    public LineAudioDataReader(AudioFormat format) throws AudioIOException {
        this(format, AudioMixer.getInstance().getCaptureMixer().getMixer());
    }

    public LineAudioDataReader(AudioFormat format, Mixer mixer) throws AudioIOException {
        this.format = format;
        try {
            line = (TargetDataLine) mixer.getLine(new DataLine.Info(TargetDataLine.class, format));
            line.open(format);
        } catch (LineUnavailableException e) {
            throw new AudioIOException("Capture line for " + format + " is not available.", e);
        }
        line.start();
    }

    @Override
    protected int read(byte[] b, int off, int len) throws IOException {
        if (stopped) {
            return -1;
        }
        // Blocks until len bytes arrived, or returns early when the line is stopped meanwhile; the
        // partial block is then dropped.
        int read = line.read(b, off, len);
        return stopped ? -1 : read;
    }

    @Override
    protected AudioFormat getAudioFormat() {
        return format;
    }

    public TargetDataLine getLine() {
        return line;
    }

    @Override
    public void stop() {
        if (!stopable) {
            return;
        }
        stopped = true;
        line.stop();
    }

    /**
     * Seeking a live line has no meaning, so this does nothing.
     */
    @Override
    public void seek(long framePosition) {
    }

    @Override
    public void close() throws IOException {
        if (!closable) {
            return;
        }
        // The byte buffer is kept, since another thread may still be inside read.
        stopped = true;
        line.close();
    }

    public void setStopable(boolean stopable) {
        this.stopable = stopable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }
}
