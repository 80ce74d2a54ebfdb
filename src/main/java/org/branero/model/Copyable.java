package org.branero.model;

/**
 * An audio device that creates its own copies. Devices that are not Copyable are copied through
 * their no-argument constructor.
 */
public interface Copyable {

	Object copy();
}
