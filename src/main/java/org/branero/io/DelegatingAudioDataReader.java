/*
 * Passes every call straight through to a replaceable wrapped reader, and forwards omit only when
 * that reader is Omitable.
 */
package org.branero.io;

import java.io.IOException;

public class DelegatingAudioDataReader implements AudioDataReaderChainLink, Omitable {

  // instance--------------------------------------------------------------------------------------

  protected AudioDataReader reader;

  public DelegatingAudioDataReader(AudioDataReader reader) {
    // Only construction rejects null. setSource accepts it, after which close and stop do nothing,
    // while read and seek throw NullPointerException.
    if (reader == null) {
      throw new IllegalArgumentException("Reader must not be null.");
    }
    this.reader = reader;
  }

  @Override
  public int read(int[] data) throws IOException {
    return reader.read(data);
  }

  @Override
  public void close() throws IOException {
    // The field is read once, so the null check and the call use the same reference.
    AudioDataReader reader = this.reader;
    if (reader == null) {
      return;
    }
    reader.close();
  }

  @Override
  public void stop() {
    AudioDataReader reader = this.reader;
    if (reader == null) {
      return;
    }
    reader.stop();
  }

  @Override
  public void seek(long framePosition) throws IOException {
    reader.seek(framePosition);
  }

  @Override
  public void setSource(AudioDataReader source) {
    reader = source;
  }

  @Override
  public AudioDataReader getSource() {
    return reader;
  }

  @Override
  public void omit(boolean omit) {
    AudioDataReader reader = this.reader;
    // For a reader that is not Omitable, the flag is ignored.
    if (reader instanceof Omitable) {
      ((Omitable) reader).omit(omit);
    }
  }
}
