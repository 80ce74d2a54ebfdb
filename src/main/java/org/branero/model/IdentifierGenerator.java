package org.branero.model;

import java.util.UUID;

/**
 * Creates the identifiers that synchronization matches objects by.
 */
public class IdentifierGenerator {

	/**
	 * @return A random UUID, unique across machines: one line of 36 ASCII characters.
	 */
	public static String generateIdentifier() {
		return UUID.randomUUID().toString();
	}
}
