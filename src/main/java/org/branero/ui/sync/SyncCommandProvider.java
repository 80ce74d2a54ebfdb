package org.branero.ui.sync;

import java.util.Collection;

/**
 * Provides accessibility of the commands derived from the implementing classes
 * to the performing superclass.
 * 
 * 
 */
interface SyncCommandProvider {

	/**
	 * Get a subset of {@link SyncCommand} objects.
	 * 
	 * @return the commands provided by this object.
	 */
	Collection<SyncCommand> getSyncCommands();
}
