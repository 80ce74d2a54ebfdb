/*
 * Sits in an audio reader chain as a pass-through link: each read is delegated to the wrapped
 * reader, and while monitoring is enabled the samples just read are copied into a separate buffer
 * that getMonitorData and getMonitorLength expose. Source changes, stop, seek, close and omit are
 * forwarded down the chain.
 */
package org.branero.model;

import java.io.IOException;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.AudioDataUtil;
import org.branero.io.Dumpable;
import org.branero.io.Omitable;

class PerformanceMonitor implements AudioDataReaderChainLink, Monitorable, Dumpable, Omitable {
    /**
     * Reused between reads and grown only when a read returns more samples than it holds; null
     * until the first read with monitoring enabled.
     */
    private int[] monitorAudioData;
    /**
     * Updated on every read, enabled or not, so after a non-positive read the length no longer
     * matches the buffered samples.
     */
    private int readLength;
    private boolean monitorEnabled;
    private AudioDataReader reader;

    public PerformanceMonitor(AudioDataReader reader) {
        this.reader = reader;
    }

    @Override
    public int read(int[] data) throws IOException {
        readLength = reader.read(data);
        if(monitorEnabled) {
            if(monitorAudioData == null)
                monitorAudioData = new int[data.length];
            if(readLength > 0) {
                // Regrown to the caller's array length, e.g. from 512 to 1024 samples when the
                // caller switches to larger arrays.
                if(readLength > monitorAudioData.length)
                    monitorAudioData = new int[data.length];
                System.arraycopy(data, 0, monitorAudioData, 0, readLength);
            }
        }
        return readLength;
    }

    @Override
    public int[] getMonitorData() {
        return monitorAudioData;
    }

    @Override
    public int getMonitorLength() {
        return readLength;
    }

    @Override
    public boolean isMonitorEnabled() {
        return monitorEnabled;
    }

    @Override
    public void setMonitorEnabled(boolean monitorEnabled) {
        this.monitorEnabled = monitorEnabled;
    }

    @Override
    public void setSource(AudioDataReader reader) {
        // When the wrapped reader is itself a link, the new source is set further down, keeping
        // that link between this monitor and the source.
        if(this.reader instanceof AudioDataReaderChainLink)
            ((AudioDataReaderChainLink)this.reader).setSource(reader);
        else
            this.reader = reader;
    }

    @Override
    public AudioDataReader getSource() {
        if(reader instanceof AudioDataReaderChainLink)
            return ((AudioDataReaderChainLink)reader).getSource();
        return reader;
    }

    @Override
    public void stop() {
        reader.stop();
    }

    @Override
    public void seek(long framePosition) throws IOException {
        reader.seek(framePosition);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public void dump(Appendable appendable) throws IOException {
        appendable.append(String.valueOf(this)).append(monitorEnabled?" enabled":"").append('\n');
        AudioDataUtil.dumpAudioDataReaderChain(reader, appendable);
    }

    @Override
    public void omit(boolean omit) {
        // Readers that are not Omitable ignore the request.
        if(reader instanceof Omitable) {
            ((Omitable) reader).omit(omit);
        }
    }
}
