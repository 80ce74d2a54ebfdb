package org.branero.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Source of PCM samples read into an int array. Callers in this package treat exactly -1 as end of
 * data.
 */
public interface AudioDataReader extends Closeable {

    /**
     * Returns < 0 if there are no more Date to read.
     *
     * @return @see {@link java.io.InputStream#read()}
     * @throws java.io.IOException
     */
    int read(int[] data) throws IOException;

    /**
     * Stops this AudioDataReader.
     * Must be called before {@link #seek(long)} or {@link #close()}.
     * Subsequent calls to this method are ignored until the AudioDataReader has been stopped.
     */
    void stop();

    void seek(long framePosition) throws IOException;
}
