/*
 * Checked exception thrown when schema text or a built schema breaks a format rule; messages name
 * the offending line or element.
 */
package org.branero.devices.drum;

public class DrumSchemaFormatException extends Exception {

	public DrumSchemaFormatException() {
		super();
	}

	public DrumSchemaFormatException(String message) {
		super(message);
	}

	public DrumSchemaFormatException(Throwable cause) {
		super(cause);
	}

	public DrumSchemaFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;

}
