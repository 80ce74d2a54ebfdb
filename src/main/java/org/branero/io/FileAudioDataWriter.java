package org.branero.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes an audio file of a javax.sound file type (WAVE, AIFF, AU) to an output stream. The
 * samples are piped to AudioSystem.write, which runs on its own thread from the first write on.
 * WAVE and AIFF need the length up front, see {@link #setPredictedLengthInFrames(long)}.
 */
public class FileAudioDataWriter implements AudioDataWriter {

    private final AudioFormat format;
    private final AudioFileFormat.Type type;
    private final OutputStream outputStream;
    private final boolean monoConversion;
    private final boolean bigEndian;
    private long predictedLengthInFrames = AudioSystem.NOT_SPECIFIED;
    private PipedOutputStream pipe;
    private Thread writerThread;
    private volatile Throwable error;

    /**
     * @throws IllegalArgumentException if javax.sound cannot write the type (AIFF-C and SND).
     */
    public FileAudioDataWriter(AudioFormat format, AudioFileFormat.Type type, OutputStream outputStream) {
        if (!AudioSystem.isFileTypeSupported(type)) {
            throw new IllegalArgumentException("Audio file type " + type + " is not supported.");
        }
        this.format = format;
        this.type = type;
        this.outputStream = outputStream;
        monoConversion = (format.getChannels() == 1);
        bigEndian = format.isBigEndian();
    }

    /**
     * Sets the number of frames that will be written, which goes into the file header. Must be
     * called before the first write.
     */
    public void setPredictedLengthInFrames(long predictedLengthInFrames) {
        this.predictedLengthInFrames = predictedLengthInFrames;
    }

    @Override
    public int write(int[] b, int off, int len) throws IOException {
        if (pipe == null) {
            startWriterThread();
        }
        byte[] bytes = RawAudioDataWriter.toBytes(b, off, len, monoConversion, bigEndian);
        try {
            pipe.write(bytes);
        } catch (IOException e) {
            // The writer thread closed the pipe on failure; its error is the cause.
            throw error != null ? new IOException(error) : e;
        }
        return len;
    }

    private void startWriterThread() throws IOException {
        pipe = new PipedOutputStream();
        final PipedInputStream in = new PipedInputStream(pipe, 64 * 1024);
        final AudioInputStream ais = new AudioInputStream(in, format, predictedLengthInFrames);
        writerThread = new Thread(getClass().getSimpleName()) {
            @Override
            public void run() {
                try {
                    AudioSystem.write(ais, type, outputStream);
                } catch (Throwable t) {
                    error = t;
                } finally {
                    // Makes further writes fail instead of blocking on a full pipe.
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing more to report
                    }
                }
            }
        };
        writerThread.start();
    }

    /**
     * Returns once the file is written completely. The output stream stays open.
     */
    @Override
    public void close() throws IOException {
        if (pipe == null) {
            startWriterThread();
        }
        pipe.close();
        try {
            writerThread.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (error != null) {
            throw new IOException(error);
        }
    }
}
