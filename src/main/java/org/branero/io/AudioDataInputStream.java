/*
 * Adapts an AudioDataReader to a byte InputStream. Each bulk read pulls int samples from the
 * reader and packs the low 16 bits of each into two bytes, big-endian unless told otherwise.
 * Single-byte reads are refused.
 */
package org.branero.io;

import java.io.IOException;
import java.io.InputStream;

public class AudioDataInputStream extends InputStream {

  // instance--------------------------------------------------------------------------------------

  private AudioDataReader reader;
  private int audioDataBufferSize;
  private int[] audioDataBuffer;
  private final boolean bigEndian;

  /**
   * Defaults to big-endian byte order.
   */
  public AudioDataInputStream(AudioDataReader reader) {
    this(reader, true);
  }

  public AudioDataInputStream(AudioDataReader reader, boolean bigEndian) {
    this.reader = reader;
    this.bigEndian = bigEndian;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {

    // The sample buffer is sized from the request and reused while len stays the same. Example:
    // len 4096 gives 2048 samples.
    if (audioDataBuffer == null || audioDataBufferSize != len / 2) {
      audioDataBufferSize = len / 2;
      audioDataBuffer = new int[audioDataBufferSize];
    }

    int readSampleCount = reader.read(audioDataBuffer);
    if (readSampleCount == -1) {
      return -1;
    }

    // Only bits 0 to 15 of each sample are written. Example: 0x1234 gives bytes 0x12, 0x34 here
    // and 0x34, 0x12 in the little-endian branch; -1 gives 0xFF, 0xFF.
    if (bigEndian) {
      int n = audioDataBuffer.length;
      for (int i=0; i<n; i++) {
        int d = audioDataBuffer[i];
        byte msb = (byte) (0xff & d >> 8);
        byte lsb = (byte) (0xff & d);
        b[off+2*i] = msb;
        b[off+2*i+1] = lsb;
      }
    } else {
      int n = audioDataBuffer.length;
      for (int i=0; i<n; i++) {
        int d = audioDataBuffer[i];
        byte msb = (byte) (0xff & d >> 8);
        byte lsb = (byte) (0xff & d);
        b[off+2*i] = lsb;
        b[off+2*i+1] = msb;
      }
    }

    // The count is in bytes, two per sample read.
    return readSampleCount * 2;
  }

  @Override
  public int read() {
    throw new IllegalStateException("read not supported");
  }

  public int getBufferSize() {
    return audioDataBufferSize;
  }

  public boolean isBigEndian() {
    return bigEndian;
  }

  @Override
  public void close() throws IOException {
    reader.close();
    // Dropping the buffer makes a later read allocate a new one.
    audioDataBuffer = null;
  }
}
