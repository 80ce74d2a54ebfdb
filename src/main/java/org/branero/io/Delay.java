/*
 * A fixed-length delay line over samples that swaps each value with the one stored a buffer length
 * earlier.
 */
package org.branero.io;

public class Delay {

  // instance--------------------------------------------------------------------------------------

  private final int delayBufferSize;
  private final int[] delayBuffer;
  private int bufferIndex;

  public Delay(float frameRate, int delayTimeInMilliseconds) {
    // Example: 500 ms at 44100 frames per second gives 22050 entries, truncated toward zero.
    delayBufferSize = (int) (delayTimeInMilliseconds * frameRate / 1000f);
    delayBuffer = new int[delayBufferSize];
  }

  public Delay(int delayBufferSize) {
    this.delayBufferSize = delayBufferSize;
    delayBuffer = new int[delayBufferSize];
  }

  int[] delay(int[] data) {
    return delay(data, data.length);
  }

  int[] delay(int[] data, int length) {
    delay(data, 0, length);
    return data;
  }

  public void delay(int[] data, int offset, int length) {
    // FIXME verify if length of remainding data is < length
    for (int i = offset; i < length; i++) {
      if (delayBufferSize > 0) {
        // Ring buffer swap: output lags input by delayBufferSize samples and starts with zeros.
        // Example: size 3 turns 1,2,3,4,5 into 0,0,0,1,2 and keeps 3,4,5 for the next call. Size 0
        // leaves data unchanged.
        int delayedValue = delayBuffer[bufferIndex];
        delayBuffer[bufferIndex] = data[i];
        data[i] = delayedValue;
        bufferIndex++;
        if (bufferIndex >= delayBufferSize) {
          bufferIndex = 0;
        }
      }
    }
  }
}
