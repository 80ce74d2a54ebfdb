package org.branero.model;

import java.util.Collection;

/**
 * The <code>BinaryDatasetProvider</code> interface defines methods
 * to handle binary datasets.
 *
 */
public interface BinaryDatasetProvider extends Synchronizable {

	Collection<BinaryDataset> getAllBinaryDatasets();

}
