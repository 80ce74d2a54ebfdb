/*
 * Carries a whole AudioProject as one binary dataset. For sending, it serializes itself and the
 * project through ObjectStore into memory, and first records the identifier of every dataset the
 * project holds. On receipt, it deserializes the remote project, merges it into the local one, and
 * keeps the local datasets whose identifiers the sender did not list, for
 * getAdditionalBinaryDatasetsForRemote. It also serves as the comparator that orders datasets by
 * identifier.
 */
package org.branero.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.TreeSet;

public final class BinaryAudioProject implements BinaryDataset, RemoteBinaryDatasetProvider, Serializable, Comparator<BinaryDataset> {

	private static final long serialVersionUID = 1L;

	private final AudioProject audioProject;

	/**
	 * Set by createInputStream; the lengthComputed flag marks whether it is valid.
	 */
	private transient long length;
	private transient boolean lengthComputed;

	private transient Collection<BinaryDataset> additionalBinaryDatasets;

	/**
	 * Not transient, so the set filled just before serialization travels to the receiver.
	 */
	private Collection<String> remoteAvailableBinaryDatasetIdentifiers;

	/**
	 * processBinaryDataset takes the project from the incoming bytes, so it can run on an instance
	 * made here; the identifier and stream methods need a project.
	 */
	public BinaryAudioProject() {
		audioProject = null;
	}

	public BinaryAudioProject(AudioProject audioProject) {
		this.audioProject = audioProject;
	}

	@Override
	public AudioProject getBinaryDatasetAssociatedAudioProject() {
		return audioProject;
	}

	@Override
	public String getBinaryDatasetIdentifier() {
		return audioProject.getIdentifier();
	}

	@Override
	public InputStream getBinaryDatasetInputStream() throws IOException {
		return createInputStream();
	}

	private InputStream createInputStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The identifier set is rebuilt on every call, so it reflects the project's datasets at
		// the time of serialization.
		remoteAvailableBinaryDatasetIdentifiers = new HashSet<String>();
		Collection<BinaryDataset> allBinaryDatasets = audioProject.getAllBinaryDatasets();
		for (BinaryDataset binaryDataset : allBinaryDatasets) {
			remoteAvailableBinaryDatasetIdentifiers.add(binaryDataset.getBinaryDatasetIdentifier());
		}
		ObjectStore.writeObject(this, baos);
		baos.close();
		byte[] byteArray = baos.toByteArray();
		length = byteArray.length;
		lengthComputed = true;
		return new ByteArrayInputStream(byteArray);
	}

	@Override
	public long getBinaryDatasetLength() throws IOException {
		// When the length is not yet known, the whole project is serialized once and the resulting
		// stream is discarded.
		if (!lengthComputed) {
			createInputStream();
		}
		return length;
	}

	@Override
	public void processBinaryDataset(AudioProject localProject, String binaryDatasetIdentifier, InputStream inputStream,  long length, final BinaryDataset.BinaryDatasetProcessCallback callback) throws IOException, IllegalAccessException, ClassNotFoundException, InstantiationException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Buffers exactly length bytes before parsing, forwarding progress to the caller's
		// callback.
		ObjectStore.readExact(inputStream, baos, length, new ObjectStore.ReadUpdateCallback() {
			@Override
			public void readUpdate(long read, long total) {
				callback.binaryDatasetProcessUpdate(read, total);
			}
		});
		baos.close();
		// With no local project the bytes are read and then dropped.
		if (localProject != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			BinaryAudioProject remoteBinaryAudioProject = (BinaryAudioProject) ObjectStore.readObject(bais);
			AudioProject remoteProject = remoteBinaryAudioProject.audioProject;
			// The remote project's devices are initialized before the merge.
			remoteProject.initializeAudioDevices();
			localProject.synchronizeBy(remoteProject);
			// A TreeSet with this comparator treats datasets with equal identifiers as one entry.
			additionalBinaryDatasets = new TreeSet<BinaryDataset>(this);
			additionalBinaryDatasets.addAll(localProject.getAllBinaryDatasets());
			Collection<String> remoteBinaryDatasetIdentifiers = remoteBinaryAudioProject.remoteAvailableBinaryDatasetIdentifiers;
			if (remoteBinaryDatasetIdentifiers != null && !additionalBinaryDatasets.isEmpty()) {
				for (String remoteBinaryDatasetIdentifier : remoteBinaryDatasetIdentifiers) {
					// Example: local datasets a, b and c against remote identifiers a and c leave
					// only b to send back.
					additionalBinaryDatasets.removeAll(findInstancesWithSameIdentifierInCollection(additionalBinaryDatasets, remoteBinaryDatasetIdentifier));
				}
			}
		}
	}

	private static Collection<BinaryDataset> findInstancesWithSameIdentifierInCollection(Collection<BinaryDataset> datasets, String identifier) {
		Collection<BinaryDataset> ret = new HashSet<BinaryDataset>();
		for (BinaryDataset binaryDataset : datasets) {
			if (binaryDataset.getBinaryDatasetIdentifier().equals(identifier)) {
				ret.add(binaryDataset);
			}
		}
		return ret;
	}

	@Override
	public Collection<BinaryDataset> getAdditionalBinaryDatasetsForRemote() {
		return additionalBinaryDatasets;
	}

	@Override
	public int compare(BinaryDataset b1, BinaryDataset b2) {
		return b1.getBinaryDatasetIdentifier().compareTo(b2.getBinaryDatasetIdentifier());
	}

}
