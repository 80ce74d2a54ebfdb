/*
 * Lets a reader be switched into or out of omit mode with a single flag.
 */
package org.branero.io;

public interface Omitable {
    void omit(boolean omit);
}
