/*
 * Adds a delay line to block processing. Each block is copied into a private buffer, delayed by a
 * set number of frames, and handed to processDelayedBlock. The delay can be set in frames or
 * milliseconds, or taken from a FrameObserver's latency before every block. Changing the delay or
 * the block size rebuilds the buffers, which discards samples held in the delay line.
 */
package org.branero.io;

import java.io.IOException;
import java.util.Arrays;

public abstract class DelayedBlockAudioDataReader extends BlockAudioDataReader {

  // instance--------------------------------------------------------------------------------------

  protected final float frameRate;

  private FrameObserver frameObserver;

  private int delayInFrames;
  private int delayBufferSize;
  private int delayTimeInMilliseconds;
  private Delay delay;

  private int[] block;

  DelayedBlockAudioDataReader(AudioDataReader reader) {
    super(reader);
    frameRate = 0;
  }

  public DelayedBlockAudioDataReader(AudioDataReader reader, float frameRate) {
    super(reader);
    this.frameRate = frameRate;
  }

  public DelayedBlockAudioDataReader(AudioDataReader reader, float frameRate, FrameObserver frameObserver) {
    super(reader);
    this.frameRate = frameRate;
    this.frameObserver = frameObserver;
  }

  @Override
  public int read(int[] data) throws IOException {
    int len = super.read(data);

    if (len == -1) {
      // At end of data, zero blocks are pushed through so samples still held in the delay line
      // reach processDelayedBlock. Example: a 1024-sample delay with a block of 512 gives two
      // extra blocks, and a 300-sample delay one.
      if (!omit && block != null) {
        int blockSize = getBlockSize();
        int n = ((delayBufferSize + blockSize - 1) / blockSize);
        for (int i = 0; i < n; i++) {
          Arrays.fill(block, 0);
          delay.delay(block, 0, blockSize);
          processDelayedBlock(block, 0, blockSize);
        }
        block = null;
      }
    }

    return len;
  }

  protected final void processBlock(int[] data, int offset, int length) {

    if (frameObserver != null) {
      // Polled for each block; setDelayInFrames rebuilds only when the value changes, so a steady
      // latency keeps the delay line intact.
      setDelayInFrames((int) frameObserver.getLatencyInFrames());
    }

    // block is cleared after the end-of-data flush, so later processing rebuilds it here.
    if (block == null) {
      calcDelayBuffer();
    }

    System.arraycopy(data, offset, block, 0, length);
    delay.delay(block, 0, length);
    processDelayedBlock(block, 0, length);
  }


  private void calcDelayBuffer() {
    // Two samples per frame. Example: 441 frames at 44100 give an 882-sample delay and a delay
    // time of 10 ms.
    delayBufferSize = (delayInFrames << 1);
    delay = new Delay(delayBufferSize);
    block = new int[getBlockSize()];
    delayTimeInMilliseconds = (int) (delayInFrames * 1000 / frameRate);
  }

  protected abstract void processDelayedBlock(int[] data, int offset, int length);

  public int getDelayInFrames() {
    return delayInFrames;
  }

  public void setDelayInFrames(int delayInFrames) {
    if (this.delayInFrames != delayInFrames) {
      this.delayInFrames = delayInFrames;
      calcDelayBuffer();
    }
  }

  @Override
  public void setBlockSizeInFrames(int blockSizeInFrames) {
    super.setBlockSizeInFrames(blockSizeInFrames);
    // Rebuilds the block array at the new size and resets the delay line.
    calcDelayBuffer();
  }

  public int getDelayTimeInMilliseconds() {
    return delayTimeInMilliseconds;
  }

  public void setDelayTimeInMilliseconds(int delayTimeInMilliseconds) {
    this.delayTimeInMilliseconds = delayTimeInMilliseconds;
    // Example: 10 ms at 44100 gives 441 frames. If the frame count changes, calcDelayBuffer
    // recomputes the stored milliseconds from those frames, rounding down.
    setDelayInFrames((int) (frameRate * delayTimeInMilliseconds / 1000f));
  }
}
