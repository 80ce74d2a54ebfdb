/*
 * Do-nothing reader: read always returns 0 without touching the array and never signals end with
 * -1; close, stop and seek are empty.
 */
package org.branero.io;

import java.io.IOException;

public class AudioDataReaderAdapter implements AudioDataReader {
  @Override
  public int read(int[] data) throws IOException {
    return 0;
  }

  @Override
  public void close() throws IOException {
    // nothing, yet
  }

  @Override
  public void stop() {
    // nothing yet
  }

  @Override
  public void seek(long framePosition) throws IOException {
    // nothing, yet
  }
}
