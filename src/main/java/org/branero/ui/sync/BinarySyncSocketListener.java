package org.branero.ui.sync;

import org.branero.model.AudioProject;
import org.branero.model.BinaryDataset;

/**
 * Listener to be notified about the progress of the binary datasets that a
 * {@link BinarySyncSocket} sends and receives. A remaining time of -1 means
 * that it is not yet known.
 * 
 */
public interface BinarySyncSocketListener {

	/**
	 * Called when the reception of a dataset begins.
	 */
	void binaryDatasetReceptionInitiated(BinarySyncSocket binarySyncSocket, AudioProject audioProject,
			String binaryDatasetIdentifier, long totalBytes);

	/**
	 * Called while a dataset is received.
	 */
	void binaryDatasetReceptionUpdate(BinarySyncSocket binarySyncSocket, AudioProject audioProject,
			String binaryDatasetIdentifier, long receivedBytes, long totalBytes, long remainTimeInMillis);

	/**
	 * Called when a dataset has been received and processed.
	 */
	void binaryDatasetReceptionCompleted(BinarySyncSocket binarySyncSocket, AudioProject audioProject,
			String binaryDatasetIdentifier);

	/**
	 * Called when the peer has queued a dataset for this side.
	 */
	void binaryDatasetRemotelyAddedToQueue(BinarySyncSocket binarySyncSocket, AudioProject audioProject,
			String binaryDatasetIdentifier, long binaryDatasetLength);

	/**
	 * Called when a dataset has been queued for the peer.
	 */
	void binaryDatasetAddedToQueue(BinarySyncSocket binarySyncSocket, BinaryDataset binaryDataset);

	/**
	 * Called when the transmission of a dataset begins.
	 */
	void binaryDatasetTransmissionInitiated(BinarySyncSocket binarySyncSocket, BinaryDataset binaryDataset);

	/**
	 * Called while a dataset is transmitted.
	 */
	void binaryDatasetTransmissionUpdate(BinarySyncSocket binarySyncSocket, BinaryDataset binaryDataset,
			long transmittedBytes, long totalBytes, long remainTimeInMillis);

	/**
	 * Called when a dataset has been transmitted.
	 */
	void binaryDatasetTransmissionCompleted(BinarySyncSocket binarySyncSocket, BinaryDataset binaryDataset);
}
