package org.branero.model;

/**
 * An object that exists as a copy on every synchronized instance of a project. Copies are matched
 * by their identifier.
 */
public interface Synchronizable {

	String getIdentifier();

	/**
	 * Lets a copy created for a remote object take over that object's identifier.
	 */
	void setIdentifier(String identifier);

	/**
	 * Merges the state of a copy with the same identifier into this object. Where both sides
	 * changed a value, the newer change wins.
	 */
	void synchronizeBy(Synchronizable source) throws InstantiationException, IllegalAccessException;
}
