package org.branero.model;

/**
 * Notified when a binary dataset of a {@link BinarySynchronizable} has changed.
 */
public interface BinarySynchronizationListener {

	void binaryChanged(BinaryDataset binaryDataset);
}
