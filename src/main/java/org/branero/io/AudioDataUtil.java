/*
 * Static helpers for readers: filling an array completely, building a CD-style PCM format, and
 * printing a chain of wrapped readers.
 */
package org.branero.io;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

public class AudioDataUtil {

    /**
     * Reads all audio data into data.length (as samples divided by sampleSizeInBits).
     * <p>
     * Could be also done by DataInputStream + Wrapper around fixed array.
     */
    public static int readFully(AudioDataReader reader, int[] data) throws IOException {
        // The first read goes straight into data; later reads use a fresh array sized to the
        // unfilled rest and are copied in at allRead. Example: data of 1000 with reads of 600 and
        // 400 returns 1000; 600 then -1 returns 600; -1 at once returns -1.
        int dataLength = data.length;
        int allRead = -1;
        int unread = dataLength;
        int[] buffer = data;
        do {
            int read = reader.read(buffer);
            if (read == -1) {
                return allRead;
            } else {
                if (allRead == -1) {
                    allRead = 0;
                } else {
                    System.arraycopy(buffer, 0, data, allRead, read);
                }
                allRead += read;
                unread = (dataLength - allRead);
                buffer = new int[unread];
            }
        } while (unread > 0);
        return allRead;
    }

    public static AudioFormat createCDAudioFormat() {
        int sampleRate = 44100; // samples per second
        int sampleSizeInBits = 16; // bits
        int channels = 2; // stereo
        // Two 16-bit channels give 4 bytes per frame; the last argument makes the format
        // big-endian.
        int frameSizeInBytes = ((sampleSizeInBits * channels) / 8);
        int frameRate = sampleRate; // 1 frame per sample, default.
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, sampleSizeInBits, channels, frameSizeInBytes, frameRate, true);
    }

    public static void dumpAudioDataReaderChain(AudioDataReader reader, Appendable out) throws IOException {
        // A Dumpable reader prints itself and ends the recursion. Otherwise its toString line is
        // written and the walk follows getSource, stopping at a reader that is not a chain link; a
        // null source prints as null and ends the walk.
        if (reader instanceof Dumpable) {
            ((Dumpable) reader).dump(out);
        } else {
            out.append(String.valueOf(reader)).append('\n');
            if (reader instanceof AudioDataReaderChainLink) {
                AudioDataReader source = ((AudioDataReaderChainLink) reader).getSource();
                dumpAudioDataReaderChain(source, out);
            }
        }
    }
}
