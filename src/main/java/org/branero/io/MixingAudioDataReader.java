/*
 * Mixes the audio of several readers into one stream by adding their samples together, or passes
 * everything straight through when only one reader is given. A seek is not applied right away.
 * seek only records the position, and the next read moves every reader there before it reads
 * anything. The first reader writes straight into the caller's array. Each further reader fills a
 * scratch buffer, which is then added into that array.
 */
package org.branero.io;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class MixingAudioDataReader implements AudioDataReader, Dumpable {
    /**
     * Exactly one of readers and singleReader is set, and every method checks which one it is.
     */
    private Collection<AudioDataReader> readers;
    private AudioDataReader singleReader;
    /**
     * Allocated once, with the length of the array passed to the first mixing read, and zeroed on
     * each later read.
     */
    private int[] buffer;
    private int bufferSize;
    /**
     * A pending seek. read consumes it and clears the flag, so each requested position is applied
     * once.
     */
    private boolean seekRequested;
    private long requestedSeekPosition;

    public MixingAudioDataReader(AudioDataReader... readers) {
        if(readers.length == 0) throw new IllegalArgumentException("There must be at least one reader.");
        if(readers.length == 1) singleReader = readers[0];
        else this.readers = new LinkedList<AudioDataReader>(Arrays.asList(readers));
    }

    public MixingAudioDataReader(Collection<AudioDataReader> readers) {
        if(readers.isEmpty()) throw new IllegalArgumentException("There must be at least one reader.");
        if(readers.size() == 1) singleReader = readers.iterator().next();
        else this.readers = new LinkedList<AudioDataReader>(readers);
    }

    public int read(int[] data) throws IOException {
        if(singleReader != null) {
            if(seekRequested) {
                seekRequested = false;
                singleReader.seek(requestedSeekPosition);
            }
            return singleReader.read(data);
        }
        if(buffer == null) {
            // The assignment records the length of the first array as bufferSize while it
            // allocates the buffer.
            buffer = new int[bufferSize = data.length];
        } else Arrays.fill(buffer, 0);

        // data is cleared so that frames past the end of what the first reader returns stay
        // silent.
        Arrays.fill(data, 0);
        if(seekRequested) {
            seekRequested = false;
            for(AudioDataReader reader : readers) {
                reader.seek(requestedSeekPosition);
            }
        }

        Iterator<AudioDataReader> iter = readers.iterator();
        AudioDataReader reader = iter.next();
        // The result is the longest count from any reader. For example, with counts of 100 and 60
        // it returns 100, and frames 60 to 99 hold only the first reader's samples.
        int maxReadCount = AudioDataUtil.readFully(reader, data);
        while(iter.hasNext()) {
            reader = iter.next();
            int readCount = AudioDataUtil.readFully(reader, buffer);
            maxReadCount = Math.max(maxReadCount, readCount);
            // Only the frames this reader delivered are added. The sums are not clamped to any
            // sample range.
            for(int i=0; i<readCount; ++i) {
                int bufferValue = buffer[i];
                int dataValue = data[i];
                data[i] = bufferValue + dataValue;
            }
        }

        return maxReadCount;
    }

    public void close() throws IOException {
        if(readers != null) {
            for(AudioDataReader reader : readers) reader.close();
            // Nulling the fields makes stop and dump skip these readers, and it makes a second
            // close do nothing.
            readers = null;
        }
        if(singleReader != null) {
            singleReader.close();
            singleReader = null;
        }
        buffer = null;
    }

    public void stop() {
        if(singleReader != null) {
            singleReader.stop();
        }
        if(readers != null) {
            // Copying into a HashSet means a reader that was passed in more than once is stopped
            // only once.
            for(AudioDataReader reader : new HashSet<AudioDataReader>(readers)) {
                reader.stop();
            }
        }
    }

    public void seek(long framePosition) throws IOException {
        // No I/O happens here. The position is applied by the next read.
        seekRequested = true;
        requestedSeekPosition = framePosition;
    }

    public void dump(Appendable out) throws IOException {
        out.append(String.valueOf(this)).append('\n');
        if(readers != null) {
            int branchCount = 0;
            for(AudioDataReader reader : readers) {
                // Branches are numbered from 1, in the order the readers were given.
                out.append("Mix branch " + ++branchCount + ":\n");
                AudioDataUtil.dumpAudioDataReaderChain(reader, out);
            }
        }
        if(singleReader != null) {
            AudioDataUtil.dumpAudioDataReaderChain(singleReader, out);
        }
    }
}
