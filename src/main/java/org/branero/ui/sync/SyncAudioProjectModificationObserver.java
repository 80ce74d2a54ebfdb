package org.branero.ui.sync;

import java.util.Collection;

import org.branero.model.AudioProject;
import org.branero.ui.AudioProjectModificationObserver;

/**
 * Template implementation to extend real audio project modifications observers.
 * 
 */
abstract class SyncAudioProjectModificationObserver extends AudioProjectModificationObserver implements SyncCommandProvider {
	
	protected final CommandSyncSocket commandSyncSocket;

	public SyncAudioProjectModificationObserver(AudioProject audioProject, CommandSyncSocket commandSyncSocket) {
		super(audioProject);
		this.commandSyncSocket = commandSyncSocket;
		commandSyncSocket.addSyncSocketListener(new SyncSocketAdapter() {
			public void syncSocketClosed(CommandSyncSocket syncSocket) {
				unregisterFromAudioProject(audioProject);
			}
		});
	}
	
	public abstract Collection<SyncCommand> getSyncCommands();
}
