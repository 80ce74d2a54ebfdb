package org.branero.ui.sync;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import org.branero.model.AudioProject;
import org.branero.model.AudioProjectLifecycleObservable;
import org.branero.model.BinaryAudioProject;
import org.branero.model.BinaryDataset;
import org.branero.model.ObjectStore;
import org.branero.model.RemoteBinaryDatasetProvider;

/**
 * The binary sync socket sends and receives the {@link BinaryDataset}s of the
 * projects: the projects themselves, their audio and drum files.
 * 
 * Queued datasets are announced to the peer by the command <code>binqu</code>
 * (<i>binary queued</i>) and sent one after the other by a sender thread. Each
 * is sent as a header of four lines (class name, project identifier, dataset
 * identifier, length) followed by exactly length bytes. The receiver
 * instantiates the class and lets it process the bytes. If the dataset tells
 * what the sender lacks, the receiver queues that back, followed by its
 * project, which makes the sender take the files into its project.
 */
public class BinarySyncSocket extends SyncSocket implements SyncCommandProvider {

	private final CommandSyncSocket commandSyncSocket;
	private final BlockingQueue<BinaryDataset> queue = new LinkedBlockingQueue<BinaryDataset>();
	private final Collection<BinarySyncSocketListener> listeners = new CopyOnWriteArraySet<BinarySyncSocketListener>();

	/**
	 * Constructor for the server side.
	 * 
	 * @param socket
	 * @param os
	 * @param is
	 * @param commandSyncSocket
	 *            the command socket of the same session
	 * @param audioProjectLifecycleObserver
	 */
	BinarySyncSocket(Socket socket, OutputStream os, InputStream is, CommandSyncSocket commandSyncSocket,
			AudioProjectLifecycleObservable audioProjectLifecycleObserver) {
		super(socket, os, is, audioProjectLifecycleObserver, true);
		this.commandSyncSocket = commandSyncSocket;
	}

	/**
	 * Constructor for the client side. Sends the handshake with the session
	 * identifier of the command socket and registers at it.
	 * 
	 * @param socket
	 * @param commandSyncSocket
	 * @param audioProjectLifecycleObserver
	 * @throws IOException
	 */
	BinarySyncSocket(Socket socket, CommandSyncSocket commandSyncSocket,
			AudioProjectLifecycleObservable audioProjectLifecycleObserver) throws IOException {
		super(socket, socket.getOutputStream(), socket.getInputStream(), audioProjectLifecycleObserver, false);
		this.commandSyncSocket = commandSyncSocket;

		writeHandshake(commandSyncSocket.getSessionIdentifier());
		commandSyncSocket.setBinarySyncSocket(this);
		commandSyncSocket.fireBinarySyncSocketCreated(this);
	}

	@Override
	protected final int getType() {
		return 2;
	}

	@Override
	protected final void process() throws IOException {
		Thread sender = new Thread(getClass().getSimpleName() + " sender") {
			@Override
			public void run() {
				transmitQueue();
			}
		};
		sender.setDaemon(true);
		sender.start();
		try {
			String className;
			while ((className = readLine()) != null && !EXIT.equals(className)) {
				String projectIdentifier = readLine();
				String binaryDatasetIdentifier = readLine();
				String length = readLine();
				if (length == null) {
					throw new EOFException("The connection ended within the header of " + binaryDatasetIdentifier + ".");
				}
				receive(className, projectIdentifier, binaryDatasetIdentifier, Long.parseLong(length));
			}
			// The end of the connection is reported by the command socket.
			commitExit();
		} finally {
			sender.interrupt();
		}
	}

	private void receive(String className, String projectIdentifier, final String binaryDatasetIdentifier,
			long length) throws IOException {
		final AudioProject audioProject = findAudioProjectByIdentifier(projectIdentifier);
		fireReceptionInitiated(audioProject, binaryDatasetIdentifier, length);
		if (audioProject == null) {
			// the project is not open here
			ObjectStore.readExact(is, OutputStream.nullOutputStream(), length, null);
		} else {
			BinaryDataset binaryDataset;
			try {
				Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
				constructor.setAccessible(true);
				binaryDataset = (BinaryDataset) constructor.newInstance();
				if (binaryDataset instanceof RemoteBinaryDatasetProvider) {
					// A project is merged under its lock, so that no sender writes it half merged.
					synchronized (audioProject) {
						processBinaryDataset(binaryDataset, audioProject, binaryDatasetIdentifier, length);
					}
				} else {
					processBinaryDataset(binaryDataset, audioProject, binaryDatasetIdentifier, length);
				}
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
			if (binaryDataset instanceof RemoteBinaryDatasetProvider) {
				Collection<BinaryDataset> additionalBinaryDatasets = ((RemoteBinaryDatasetProvider) binaryDataset)
						.getAdditionalBinaryDatasetsForRemote();
				if (additionalBinaryDatasets != null && !additionalBinaryDatasets.isEmpty()) {
					for (BinaryDataset additionalBinaryDataset : additionalBinaryDatasets) {
						addBinaryDatasetToQueue(additionalBinaryDataset);
					}
					addBinaryDatasetToQueue(new BinaryAudioProject(audioProject));
				}
			}
		}
		fireReceptionCompleted(audioProject, binaryDatasetIdentifier);
	}

	private void processBinaryDataset(BinaryDataset binaryDataset, final AudioProject audioProject,
			final String binaryDatasetIdentifier, long length) throws IOException, ReflectiveOperationException {
		final long start = System.currentTimeMillis();
		binaryDataset.processBinaryDataset(audioProject, binaryDatasetIdentifier, is, length,
				new BinaryDataset.BinaryDatasetProcessCallback() {
					@Override
					public void binaryDatasetProcessUpdate(long read, long total) {
						fireReceptionUpdate(audioProject, binaryDatasetIdentifier, read, total,
								getRemainTime(start, read, total));
					}
				});
	}

	/**
	 * Queues the dataset for the peer and announces it.
	 * 
	 * @param binaryDataset
	 */
	void addBinaryDatasetToQueue(BinaryDataset binaryDataset) {
		// The dataset is queued last, so that the sender thread does not use it
		// at the same time.
		AudioProject audioProject = binaryDataset.getBinaryDatasetAssociatedAudioProject();
		try {
			long length;
			synchronized (audioProject) {
				fireAddedToQueue(binaryDataset);
				length = binaryDataset.getBinaryDatasetLength();
			}
			commandSyncSocket.forceWriteCommand(binaryDatasetQueued, audioProject.getIdentifier(),
					binaryDataset.getBinaryDatasetIdentifier(), String.valueOf(length));
		} catch (IOException e) {
			fireSyncSocketExceptionOccured(e);
		}
		queue.add(binaryDataset);
	}

	private void transmitQueue() {
		try {
			while (!isExited()) {
				BinaryDataset binaryDataset = queue.take();
				try {
					transmit(binaryDataset);
				} catch (Exception e) {
					if (!isExited()) {
						fireSyncSocketExceptionOccured(e);
					}
				}
			}
		} catch (InterruptedException e) {
			// the socket has been closed
		}
	}

	private void transmit(BinaryDataset binaryDataset) throws IOException {
		AudioProject audioProject = binaryDataset.getBinaryDatasetAssociatedAudioProject();
		InputStream in;
		long length;
		synchronized (audioProject) {
			// The stream first: a project computes its length when it creates its
			// stream.
			in = binaryDataset.getBinaryDatasetInputStream();
			length = binaryDataset.getBinaryDatasetLength();
		}
		try {
			String projectIdentifier = audioProject.getIdentifier();
			fireTransmissionInitiated(binaryDataset);
			long start = System.currentTimeMillis();
			synchronized (this) {
				writeLine(binaryDataset.getClass().getName());
				writeLine(projectIdentifier);
				writeLine(binaryDataset.getBinaryDatasetIdentifier());
				writeLine(String.valueOf(length));
				byte[] buffer = new byte[4096];
				long transmitted = 0;
				long lastUpdate = 0;
				while (transmitted < length) {
					int read = in.read(buffer, 0, (int) Math.min(buffer.length, length - transmitted));
					if (read < 0) {
						throw new EOFException("The dataset " + binaryDataset.getBinaryDatasetIdentifier()
								+ " ended before its length " + length + ".");
					}
					os.write(buffer, 0, read);
					transmitted += read;
					// report progress for each single percent
					if (transmitted - lastUpdate >= length / 100) {
						fireTransmissionUpdate(binaryDataset, transmitted, length, getRemainTime(start, transmitted, length));
						lastUpdate = transmitted;
					}
				}
				os.flush();
			}
		} finally {
			in.close();
		}
		fireTransmissionCompleted(binaryDataset);
	}

	private static long getRemainTime(long start, long done, long total) {
		if (done <= 0) {
			return -1;
		}
		return (System.currentTimeMillis() - start) * (total - done) / done;
	}

	private final SyncCommand binaryDatasetQueued = new SyncCommand("binqu") {
		protected void execute(String... parameters) throws SyncSocketException {
			AudioProject audioProject = findAudioProjectByIdentifier(parameters[0]);
			fireRemotelyAddedToQueue(audioProject, parameters[1], Long.parseLong(parameters[2]));
		}
	};

	public Collection<SyncCommand> getSyncCommands() {
		Collection<SyncCommand> ret = new LinkedHashSet<SyncCommand>();
		ret.add(binaryDatasetQueued);
		return ret;
	}

	public CommandSyncSocket getCommandSyncSocket() {
		return commandSyncSocket;
	}

	/**
	 * The binary socket ends with its command socket, so a transfer still running
	 * when the connection is closed on purpose is not an error.
	 */
	@Override
	boolean isExited() {
		return super.isExited() || commandSyncSocket.isExited();
	}

	/**
	 * The errors of both sockets go to the listeners of the command socket.
	 */
	@Override
	void fireSyncSocketExceptionOccured(Exception ex) {
		commandSyncSocket.fireSyncSocketExceptionOccured(ex);
	}

	public void addBinarySyncSocketListener(BinarySyncSocketListener listener) {
		listeners.add(listener);
	}

	public void removeBinarySyncSocketListener(BinarySyncSocketListener listener) {
		listeners.remove(listener);
	}

	private void fireReceptionInitiated(AudioProject audioProject, String binaryDatasetIdentifier, long totalBytes) {
		for (BinarySyncSocketListener listener : listeners) {
			listener.binaryDatasetReceptionInitiated(this, audioProject, binaryDatasetIdentifier, totalBytes);
		}
	}

	private void fireReceptionUpdate(AudioProject audioProject, String binaryDatasetIdentifier, long receivedBytes,
			long totalBytes, long remainTimeInMillis) {
		for (BinarySyncSocketListener listener : listeners) {
			listener.binaryDatasetReceptionUpdate(this, audioProject, binaryDatasetIdentifier, receivedBytes,
					totalBytes, remainTimeInMillis);
		}
	}

	private void fireReceptionCompleted(AudioProject audioProject, String binaryDatasetIdentifier) {
		for (BinarySyncSocketListener listener : listeners) {
			listener.binaryDatasetReceptionCompleted(this, audioProject, binaryDatasetIdentifier);
		}
	}

	private void fireRemotelyAddedToQueue(AudioProject audioProject, String binaryDatasetIdentifier, long length) {
		for (BinarySyncSocketListener listener : listeners) {
			listener.binaryDatasetRemotelyAddedToQueue(this, audioProject, binaryDatasetIdentifier, length);
		}
	}

	private void fireAddedToQueue(BinaryDataset binaryDataset) {
		for (BinarySyncSocketListener listener : listeners) {
			listener.binaryDatasetAddedToQueue(this, binaryDataset);
		}
	}

	private void fireTransmissionInitiated(BinaryDataset binaryDataset) {
		for (BinarySyncSocketListener listener : listeners) {
			listener.binaryDatasetTransmissionInitiated(this, binaryDataset);
		}
	}

	private void fireTransmissionUpdate(BinaryDataset binaryDataset, long transmittedBytes, long totalBytes,
			long remainTimeInMillis) {
		for (BinarySyncSocketListener listener : listeners) {
			listener.binaryDatasetTransmissionUpdate(this, binaryDataset, transmittedBytes, totalBytes,
					remainTimeInMillis);
		}
	}

	private void fireTransmissionCompleted(BinaryDataset binaryDataset) {
		for (BinarySyncSocketListener listener : listeners) {
			listener.binaryDatasetTransmissionCompleted(this, binaryDataset);
		}
	}
}
