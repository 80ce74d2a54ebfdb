/*
 * Describes data belonging to a project that is moved as a byte stream with a known identifier and
 * length, and how a receiver consumes such a stream into its local project. Progress is reported
 * through the nested callback as the bytes read so far against the total.
 */
package org.branero.model;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * The <code>BinaryDataset</code> interface defines methods to deal with
 * data that is not immediately within the <code>AudioProject</code>'s
 * memory.
 *
 */
public interface BinaryDataset {

	public interface BinaryDatasetProcessCallback {
		void binaryDatasetProcessUpdate(long read, long total);
	}

	AudioProject getBinaryDatasetAssociatedAudioProject();

	String getBinaryDatasetIdentifier();

	long getBinaryDatasetLength() throws IOException;

	void processBinaryDataset(AudioProject localProject, String binaryDatasetIdentifier, InputStream inputStream, long length, BinaryDataset.BinaryDatasetProcessCallback callback) throws IOException, IllegalAccessException, ClassNotFoundException, InstantiationException, NoSuchMethodException, InvocationTargetException;

	InputStream getBinaryDatasetInputStream() throws IOException;

}
