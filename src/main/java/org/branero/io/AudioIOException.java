/*
 * A checked exception with the four usual constructors, each passing its message and cause
 * unchanged to Exception; callers must catch or declare it.
 */
package org.branero.io;

public class AudioIOException extends Exception {

  // class-----------------------------------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  // constructors----------------------------------------------------------------------------------

  public AudioIOException() {
    super();
  }

  public AudioIOException(String message) {
    super(message);
  }

  public AudioIOException(Throwable cause) {
    super(cause);
  }

  public AudioIOException(String message, Throwable cause) {
    super(message, cause);
  }
}
