package org.branero.model;

/**
 * A device whose data lives in files. It reports a changed file to its listeners, so the file is
 * shipped to the synchronized instances.
 */
public interface BinarySynchronizable extends BinaryDatasetProvider {

	void addBinarySynchronizationListener(BinarySynchronizationListener listener);

	void removeBinarySynchronizationListener(BinarySynchronizationListener listener);
}
