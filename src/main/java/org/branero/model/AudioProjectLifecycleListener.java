/*
 * Callbacks for an audio project being opened, closed, activated or stored, each given the project
 * concerned.
 */
package org.branero.model;

public interface AudioProjectLifecycleListener
{

	public abstract void audioProjectOpened(AudioProject audioProject);

	public abstract void audioProjectClosed(AudioProject audioProject);

	public abstract void audioProjectActivated(AudioProject audioProject);

	public abstract void audioProjectStored(AudioProject audioProject);

}
