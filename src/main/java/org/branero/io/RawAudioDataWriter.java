/*
 * Writes interleaved stereo int samples to a stream as raw signed 16-bit bytes, after a
 * 16-character format header that RawFileAudioDataReader parses back. When the format has one
 * channel, each left/right pair is averaged into a single sample. The byte order follows the
 * format. close flushes and releases the stream, and write throws once that has happened.
 */
package org.branero.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class RawAudioDataWriter implements AudioDataWriter {
    private final boolean monoConversion;
    private OutputStream outputStream;
    private final boolean bigEndian;

    public RawAudioDataWriter(AudioFormat format, OutputStream outputStream) throws IOException {
        // The input is always treated as interleaved stereo. Only the output is reduced to one
        // channel.
        monoConversion = (format.getChannels() == 1);
        this.outputStream = outputStream;
        bigEndian = format.isBigEndian();

        // write 16-byte header.
        byte[] bytes = RawFileAudioDataReader.toSpec(format).getBytes("UTF-8");
        // The spec has a fixed width of 16 ASCII characters, so its UTF-8 form is 16 bytes. This
        // assert only runs when assertions are enabled.
        assert bytes.length == RawFileAudioDataReader.HEADER_SIZE;
        outputStream.write(bytes);
    }

    public int write(int[] stereoData, int stereoOffset, int stereoLength) throws IOException {
        if(outputStream == null) throw new IllegalStateException(getClass().getSimpleName() + " is already closed.");
        outputStream.write(toBytes(stereoData, stereoOffset, stereoLength, monoConversion, bigEndian));
        // The return value counts input ints, not bytes written.
        return stereoLength;
    }

    /**
     * Turns interleaved stereo ints into signed 16-bit sample bytes, one sample per left/right
     * pair when monoConversion is set. The line and file writers use it too.
     */
    static byte[] toBytes(int[] stereoData, int stereoOffset, int stereoLength, boolean monoConversion, boolean bigEndian) {
        // Mono gives 2 bytes per stereo pair, which equals stereoLength, and stereo gives 2 bytes
        // per int. For example, 8 ints become 8 bytes in mono and 16 bytes in stereo.
        int byteLength = monoConversion ? stereoLength : stereoLength * 2;
        byte[] bytes = new byte[byteLength];

        if (monoConversion) { // convert to mono (signed int 16 bit)
            if(bigEndian) {
                for (int n = stereoLength / 2, i = 0; i < n; ++i) {
                    int left = stereoData[stereoOffset + 2 * i];
                    int right = stereoData[stereoOffset + 2 * i + 1];
                    // For example, left 1000 and right -3000 average to -1000 (0xFC18), which is
                    // written as FC 18 big-endian or 18 FC little-endian.
                    int sample = (left + right) / 2;
                    // Only the low 16 bits are kept, so values outside the 16-bit range wrap
                    // around.
                    byte msb = (byte) (0xFF & (sample >> 8));
                    byte lsb = (byte) (0xFF & sample);
                    bytes[2 * i] = msb;
                    bytes[2 * i + 1] = lsb;
                }
            } else {
                for (int n = stereoLength / 2, i = 0; i < n; ++i) {
                    int left = stereoData[stereoOffset + 2 * i];
                    int right = stereoData[stereoOffset + 2 * i + 1];
                    int sample = (left + right) / 2;
                    byte msb = (byte) (0xFF & (sample >> 8));
                    byte lsb = (byte) (0xFF & sample);
                    bytes[2 * i] = lsb;
                    bytes[2 * i + 1] = msb;
                }
            }
        } else { // stereo (signed int 16 bit)
            if(bigEndian) {
                for (int i = 0; i < stereoLength; ++i) {
                    int sample = stereoData[stereoOffset + i];
                    byte msb = (byte) (0xFF & (sample >> 8));
                    byte lsb = (byte) (0xFF & sample);
                    bytes[2 * i] = msb;
                    bytes[2 * i + 1] = lsb;
                }
            } else {
                // Each input int becomes one two-byte sample, with the low byte first for
                // little-endian output.
                for (int i = 0; i < stereoLength; ++i) {
                    int sample = stereoData[stereoOffset + i];
                    byte msb = (byte) (0xFF & (sample >> 8));
                    byte lsb = (byte) (0xFF & sample);
                    bytes[2 * i] = lsb;
                    bytes[2 * i + 1] = msb;
                }
            }
        }
        return bytes;
    }

    public void close() throws IOException {
        outputStream.flush();
        outputStream.close();
        // The null field is what write checks to detect that the writer is closed.
        outputStream = null;
    }
}
