/*
 * A sink taking a range of int samples; AudioDataJoint writes to it and then closes it.
 */
package org.branero.io;

import java.io.IOException;

public interface AudioDataWriter {

  int write(int b[], int off, int len) throws IOException;

  void close() throws IOException;
}
