/*
 * A reader whose upstream source can be read and replaced.
 */
package org.branero.io;

public interface AudioDataReaderChainLink extends AudioDataReader {
  void setSource(AudioDataReader source);

  AudioDataReader getSource();
}
