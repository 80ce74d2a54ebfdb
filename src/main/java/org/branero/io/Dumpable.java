/*
 * Objects that write their own description; AudioDataUtil's chain dump uses it in place of
 * toString.
 */
package org.branero.io;

import java.io.IOException;

public interface Dumpable {
  void dump(Appendable out) throws IOException;
}
