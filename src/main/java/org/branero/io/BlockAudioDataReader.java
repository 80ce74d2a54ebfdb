/*
 * Wraps a reader and returns its samples unchanged, while also cutting them into fixed-size blocks
 * for the subclass's processBlock. Samples that do not fill a block are kept and joined to the
 * next read. At end of data the leftover is flushed once, padded with zeros. No blocks are
 * produced while omit is set or while no block size is set.
 */
package org.branero.io;

import java.io.IOException;
import java.util.Arrays;

public abstract class BlockAudioDataReader implements AudioDataReader, Omitable {

  // instance--------------------------------------------------------------------------------------

  protected AudioDataReader reader;
  private int blockSizeInFrames;
  /**
   * Number of carried-over samples held in remainderData, fewer than one block after a normal
   * read.
   */
  private int remainderLength;
  private int[] remainderData;
  private int blockSize;
  protected boolean omit;

  public BlockAudioDataReader(AudioDataReader reader) {
    this.reader = reader;
  }

  public int read(int[] data) throws IOException {

    int readLength = reader.read(data);

    if (!omit && blockSizeInFrames > 0) {

      int block = blockSize;

      if (readLength == -1) {
        if (remainderData == null) {
          return -1;
        } else {
          for (int i = 0; i < remainderLength; i += block) {
            int len = (remainderLength - i);
            if (len < block) {
              // copyOfRange past the end pads with zeros, so a short tail reaches processBlock as
              // a full block. Example: 300 leftover samples with a block of 512 get 212 trailing
              // zeros.
              processBlock(Arrays.copyOfRange(remainderData, i, i + block), i, block);
            } else {
              processBlock(remainderData, i, block);
            }
          }
          remainderData = null;
          return -1;
        }
      }

      int[] allData;
      int allDataLength;
      if (remainderData == null) {
        allData = data;
        allDataLength = readLength;
      } else {
        // Example: with a block of 512, 100 carried samples and 1000 newly read give 1100, so two
        // blocks are processed and 76 are carried on.
        allDataLength = readLength + remainderLength;
        allData = Arrays.copyOf(remainderData, allDataLength);
        System.arraycopy(data, 0, allData, remainderLength, readLength);
      }

      int processedLength = 0;
      if (allDataLength >= block) {
        for (int i = 0, n = allDataLength - block; i <= n && block > 0; i += block) {
          processBlock(allData, i, block);
          processedLength += block;
        }
      }

      remainderLength = (allDataLength - processedLength);
      if (remainderLength > 0) {
        remainderData = Arrays.copyOfRange(allData, processedLength, allDataLength);
      }
    }
    return readLength;
  }

  protected abstract void processBlock(int[] data, int offset, int length);

  public int getBlockSizeInFrames() {
    return blockSizeInFrames;
  }

  public void setBlockSizeInFrames(int blockSizeInFrames) {
    this.blockSizeInFrames = blockSizeInFrames;
    // Two samples per frame, so 256 frames give a block of 512 samples.
    blockSize = (blockSizeInFrames << 1);
  }

  public int getBlockSize() {
    return blockSize;
  }

  public AudioDataReader getReader() {
    return reader;
  }

  public void setReader(AudioDataReader reader) {
    this.reader = reader;
  }

  @Override
  public void omit(boolean omit) {
    this.omit = omit;
  }

  @Override
  public void seek(long framePosition) throws IOException {
    reader.seek(framePosition);
  }

  @Override
  public void stop() {
    reader.stop();
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }
}
