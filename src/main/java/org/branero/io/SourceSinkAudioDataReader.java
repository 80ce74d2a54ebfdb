/*
 * Joins two ends of a chain into one link. read, seek, stop and close go to the sink reader, while
 * getting and setting the source go to the source link, so data enters at the source and is pulled
 * out at the sink. omit is passed to whichever of the two implements Omitable.
 */
package org.branero.io;

import java.io.IOException;

public class SourceSinkAudioDataReader implements AudioDataReaderChainLink, Omitable {
    private AudioDataReaderChainLink sourceReader;
    private AudioDataReader sinkReader;

    public SourceSinkAudioDataReader(AudioDataReaderChainLink sourceReader, AudioDataReader sinkReader) {
        this.sourceReader = sourceReader;
        this.sinkReader = sinkReader;
    }

    public int read(int[] data) throws IOException {
        return sinkReader.read(data);
    }

    public void close() throws IOException {
        // Only the sink is closed here. The source link is not closed by this method.
        sinkReader.close();
    }

    public void stop() {
        sinkReader.stop();
    }

    public void seek(long framePosition) throws IOException {
        sinkReader.seek(framePosition);
    }

    public void setSource(AudioDataReader source) {
        sourceReader.setSource(source);
    }

    public AudioDataReader getSource() {
        return sourceReader.getSource();
    }

    public void omit(boolean omit) {
        if(sourceReader instanceof Omitable) {
            ((Omitable) sourceReader).omit(omit);
        }
        if(sinkReader instanceof Omitable) {
            ((Omitable) sinkReader).omit(omit);
        }
    }
}
