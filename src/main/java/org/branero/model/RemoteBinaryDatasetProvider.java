package org.branero.model;

import java.util.Collection;

/**
 * A received binary dataset that knows which local datasets its sender lacks.
 */
public interface RemoteBinaryDatasetProvider {

	/**
	 * @return The datasets this side has and the last sender lacks, to be sent back to it.
	 */
	Collection<BinaryDataset> getAdditionalBinaryDatasetsForRemote();
}
