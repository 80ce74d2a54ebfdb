/*
 * Reads raw sample files made of a 16-character text header followed by sample bytes. The header
 * gives the encoding, channel count, sample size, endianness and rate. The constructor parses that
 * header into an AudioFormat and then seeks to frame 0. An additional frame offset shifts
 * playback. A positive offset skips that many frames of the file. A negative offset makes reads
 * return that many frames of silence before the file's data begins. The protected byte read works
 * together with seek through the negativeAdditionalFrameOffset counter.
 */
package org.branero.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;

public class RawFileAudioDataReader extends UnifiedAudioDataReader {
    public static final String FILE_NAME_ENDING = ".raw";
    public static final int HEADER_SIZE = 16;

    private final RandomAccessFile raf;
    private final long fileLength;
    private final AudioFormat format;
    /**
     * Bytes per frame. For example, 16-bit stereo gives 16 / 8 * 2 = 4.
     */
    private final int framesToSampleBytesFactor;
    private final long additionalFrameOffset;
    private boolean stopped;
    /**
     * Set by seek to position plus offset. A negative value is the number of silent frames still
     * to be returned.
     */
    private long negativeAdditionalFrameOffset;

    public RawFileAudioDataReader(File file) throws IOException {
        this(file, 0);
    }

    public RawFileAudioDataReader(File file, long additionalOffset) throws IOException {
        raf = new RandomAccessFile(file, "r");
        fileLength = raf.length();
        additionalFrameOffset = additionalOffset;
        format = readAudioFormat();
        framesToSampleBytesFactor = format.getSampleSizeInBits() / 8 * format.getChannels();
        // Sets up both the silence counter and the file pointer for frame 0.
        seek(0);
    }

    protected int read(byte[] data, int offset, int length) throws IOException {
        // After stop, every read reports end of data.
        if(stopped) return -1;

        // Additional frame offset check:
        long negativeAdditionalFrameOffset = this.negativeAdditionalFrameOffset;
        int emptySampleBytes = 0;
        if(negativeAdditionalFrameOffset < 0) {
            long filePointer = raf.getFilePointer();
            // With a negative offset, seek clamps the file pointer to the end of the header, so
            // this is frame 0 until the silence has been used up.
            long currentFrameInFile = (filePointer - HEADER_SIZE) / framesToSampleBytesFactor;
            if(negativeAdditionalFrameOffset < currentFrameInFile) {
                // For example, with an offset of -100, 4 bytes per frame and frame 0, this gives
                // 100 frames, which is 400 bytes of silence.
                int emptyFrames = (int) Math.abs(currentFrameInFile + negativeAdditionalFrameOffset);
                emptySampleBytes = emptyFrames * framesToSampleBytesFactor;
                // Continuing the example, a 256-byte read is all silence and moves the counter to
                // -36. The next read then gets 144 bytes of silence plus 112 bytes from the file.
                if(emptySampleBytes >= length) {
                    // This zeroes the whole array, not only the requested range.
                    Arrays.fill(data, (byte) 0);
                    this.negativeAdditionalFrameOffset += length / framesToSampleBytesFactor;
                    return length;
                }
                // The rest of the silence goes out with this read, so none is due after it.
                this.negativeAdditionalFrameOffset = 0;
            }
        }

        int readOffset = offset + emptySampleBytes;
        int readLength = length - emptySampleBytes;

        Arrays.fill(data, 0, emptySampleBytes, (byte) 0);
        int read = raf.read(data, readOffset, readLength);
        // The silence bytes count toward the returned total along with the bytes read from the
        // file.
        return read + emptySampleBytes;
    }

    public void close() throws IOException {
        raf.close();
    }

    public void stop() {
        stopped = true;
    }

    public void seek(long framePosition) throws IOException {

        // Additional frame offset check:
        if(framePosition < 0) {
            // Negative positions are clamped to 0.
            framePosition = 0;
        }
        // check if additional empty frames to read first...
        negativeAdditionalFrameOffset = framePosition + additionalFrameOffset;

        long pos = framePosition + additionalFrameOffset;
        if(pos < 0) pos = 0;
        // The byte position is the header plus frames times bytes per frame. For example, frame 10
        // at 4 bytes per frame gives 56. Positions past the end are capped at the file length, so
        // reads there hit end of file.
        long seek = pos * framesToSampleBytesFactor + HEADER_SIZE;
        if(seek > fileLength) seek = fileLength;
        raf.seek(seek);
    }

    public AudioFormat getAudioFormat() {
        return format;
    }

    private AudioFormat readAudioFormat() throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        long currentPos = raf.getFilePointer();
        raf.seek(0);
        raf.readFully(header);
        // Restores the file pointer so that reading the header does not move it.
        raf.seek(currentPos);
        return fromSpec(new String(header, "UTF-8"));
    }

    /* Header spec (16 characters):
    encoding (4 letters: PCMS, PCMU, ALAW, ULAW), channels (2 digits),
    sample size in bits (2 digits), endianness (BE or LE), sample rate (6 digits),
    e.g. PCMS0216BE044100
     */
    static String toSpec(AudioFormat format) {
        StringBuilder sb = new StringBuilder();
        // Any other encoding adds no letters, which leaves the spec shorter than 16 characters.
        if(format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED) sb.append("PCMS");
        else if(format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED) sb.append("PCMU");
        else if(format.getEncoding() == AudioFormat.Encoding.ALAW) sb.append("ALAW");
        else if(format.getEncoding() == AudioFormat.Encoding.ULAW) sb.append("ULAW");
        sb.append(fillUp(format.getChannels(), 2));
        sb.append(fillUp(format.getSampleSizeInBits(), 2));
        sb.append(format.isBigEndian() ? "BE" : "LE");
        // The rate is truncated to an int and padded to six digits, so 44100 becomes 044100.
        sb.append(fillUp((int) format.getSampleRate(), 6));
        return sb.toString();
    }

    private static String fillUp(int num, int count) {
        StringBuilder sb = new StringBuilder();
        sb.append(num);
        while(sb.length() < count) sb.insert(0,"0");
        return sb.toString();
    }

    private static AudioFormat fromSpec(String spec) {
        // The pattern has five groups: four non-digits, two digits, two digits, two non-digits and
        // six digits. Any other layout is rejected.
        Pattern pattern = Pattern.compile("^(\\D\\D\\D\\D)(\\d\\d)(\\d\\d)(\\D\\D)(\\d\\d\\d\\d\\d\\d)$");
        Matcher m = pattern.matcher(spec);
        if(m.matches()) {
            String enc = m.group(1);
            AudioFormat.Encoding encoding;
            if(enc.equals("PCMS")) encoding = AudioFormat.Encoding.PCM_SIGNED;
            else if(enc.equals("PCMU")) encoding = AudioFormat.Encoding.PCM_UNSIGNED;
            else if(enc.equals("ALAW")) encoding = AudioFormat.Encoding.ALAW;
            else if(enc.equals("ULAW")) encoding = AudioFormat.Encoding.ULAW;
            else throw new IllegalArgumentException("Encoding '" + enc + "' not supported.");
            int channels = Integer.parseInt(m.group(2));
            int sampleSizeInBits = Integer.parseInt(m.group(3));
            String endianess = m.group(4);
            // Any endianness text other than "BE" is read as little-endian.
            boolean bigEndian = endianess.equals("BE");
            float sampleRate = Integer.parseInt(m.group(5));
            // For example, 16 bits with 2 channels gives a 4-byte frame. The frame rate is set
            // equal to the sample rate.
            int frameSize = sampleSizeInBits * channels / 8;
            float frameRate = sampleRate;
            return new AudioFormat(encoding, sampleRate, sampleSizeInBits, channels, frameSize, frameRate, bigEndian);
        } else throw new IllegalArgumentException("Spec '" + spec + "' not supported.");
    }

    public int getBytesPerFrame() {
        AudioFormat audioFormat = getAudioFormat();
        int channels = audioFormat.getChannels();
        // Gives the same value as framesToSampleBytesFactor.
        return (audioFormat.getSampleSizeInBits() / 8) * channels;
    }
}
