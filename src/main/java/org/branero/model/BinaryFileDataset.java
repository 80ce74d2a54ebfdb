package org.branero.model;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A file of a project, such as a recording or a drum clip, as it is sent to synchronized
 * instances. Its identifier is the file's path relative to the project.
 * <p>
 * Subclasses may supply the file and project through the two getters instead of the
 * constructor. The fields are transient, because subclasses are persisted and their superclass
 * fields with them. Equality is identity.
 */
public class BinaryFileDataset implements BinaryDataset, Serializable {

	private static final long serialVersionUID = 1L;

	private transient AudioProject audioProject;
	private transient File file;

	/**
	 * For subclasses and for a receiver that creates the dataset by its class name.
	 */
	public BinaryFileDataset() {
	}

	public BinaryFileDataset(AudioProject audioProject, File file) {
		this.audioProject = audioProject;
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public AudioProject getBinaryDatasetAssociatedAudioProject() {
		return audioProject;
	}

	@Override
	public String getBinaryDatasetIdentifier() {
		return getBinaryDatasetAssociatedAudioProject().getRelativePath(getFile().getAbsolutePath());
	}

	@Override
	public long getBinaryDatasetLength() {
		return getFile().length();
	}

	@Override
	public InputStream getBinaryDatasetInputStream() throws IOException {
		return new FileInputStream(getFile());
	}

	/**
	 * Writes the received bytes to the file of the same relative path in the local project. Without
	 * a local project the bytes are read and dropped, so the stream stays in step.
	 */
	@Override
	public void processBinaryDataset(AudioProject localProject, String binaryDatasetIdentifier, InputStream inputStream, long length, final BinaryDataset.BinaryDatasetProcessCallback callback) throws IOException {
		OutputStream outputStream;
		if (localProject != null) {
			File localFile = localProject.getRelativeFile(binaryDatasetIdentifier);
			// A file in a subfolder of the project, such as a drum clip, may be the first one there.
			localFile.getParentFile().mkdirs();
			outputStream = new BufferedOutputStream(new FileOutputStream(localFile));
		} else {
			outputStream = OutputStream.nullOutputStream();
		}
		try {
			ObjectStore.readExact(inputStream, outputStream, length, new ObjectStore.ReadUpdateCallback() {
				@Override
				public void readUpdate(long read, long total) {
					callback.binaryDatasetProcessUpdate(read, total);
				}
			});
		} finally {
			outputStream.close();
		}
	}
}
