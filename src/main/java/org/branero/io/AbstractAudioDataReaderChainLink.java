/*
 * Base for readers that wrap another reader: it holds the upstream source in a replaceable
 * protected field and forwards close, stop and seek to it, leaving read to subclasses.
 */
package org.branero.io;

import java.io.IOException;

public abstract class AbstractAudioDataReaderChainLink implements AudioDataReaderChainLink {

  // instance--------------------------------------------------------------------------------------

  protected AudioDataReader source;

  public AbstractAudioDataReaderChainLink(AudioDataReader source) {
    this.source = source;
  }

  @Override
  public void close() throws IOException {
    source.close();
  }

  @Override
  public void stop() {
    // Only stop checks for a missing source; close and seek throw NullPointerException while
    // source is null.
    if (source != null) {
      source.stop();
    }
  }

  @Override
  public void seek(long framePosition) throws IOException {
    source.seek(framePosition);
  }

  @Override
  public void setSource(AudioDataReader source) {
    this.source = source;
  }

  @Override
  public AudioDataReader getSource() {
    return source;
  }
}
