package org.branero.ui.sync;

import java.util.Collection;

import org.branero.model.AudioProject;
import org.branero.model.BinaryAudioProject;
import org.branero.model.BinaryDataset;
import org.branero.ui.AudioProjectModificationObserver;

/**
 * Template implementation to extend real audio project modifications observers.
 * 
 * The observer detaches from its project when the socket closes. The first
 * parameter of the commands of all observers is the identifier of the project.
 */
abstract class SyncAudioProjectModificationObserver extends AudioProjectModificationObserver implements SyncCommandProvider {
	
	protected final CommandSyncSocket commandSyncSocket;

	public SyncAudioProjectModificationObserver(AudioProject audioProject, CommandSyncSocket commandSyncSocket) {
		super(audioProject);
		this.commandSyncSocket = commandSyncSocket;
		commandSyncSocket.addSyncSocketListener(new SyncSocketAdapter() {
			public void syncSocketClosed(SyncSocket syncSocket) {
				unregisterFromAudioProject(audioProject);
			}
		});
	}

	/**
	 * Asks the peer for its copy of the project if a command refers to a part of
	 * it that is not here, because the peer's last copy was sent before that
	 * part was complete.
	 * 
	 * @return the given part
	 */
	protected <T> T requestIfMissing(T part, String audioProjectIdentifier) {
		if (part == null) {
			commandSyncSocket.requestRemoteAudioProject(audioProjectIdentifier);
		}
		return part;
	}

	/**
	 * Queues the dataset for the peer if the calling thread may write. Any other
	 * dataset than the project is followed by the project that refers to it,
	 * which the peer merges into its copy.
	 */
	protected void queueBinaryDataset(BinaryDataset binaryDataset) {
		BinarySyncSocket binarySyncSocket = commandSyncSocket.getBinarySyncSocket();
		if (binarySyncSocket != null && commandSyncSocket.mayWrite()) {
			binarySyncSocket.addBinaryDatasetToQueue(binaryDataset);
			if (!(binaryDataset instanceof BinaryAudioProject)) {
				binarySyncSocket.addBinaryDatasetToQueue(new BinaryAudioProject(getAudioProject()));
			}
		}
	}
	
	public abstract Collection<SyncCommand> getSyncCommands();
}
