package org.branero.model;

/**
 * Convenience class that implements an AudioProjectLifecycleListener
 * with empty methods.
 */
public class AudioProjectLifecycleAdapter implements AudioProjectLifecycleListener
{

	/**
	 * Empty bodies, so subclasses override only the events they need.
	 */
	public void audioProjectOpened(AudioProject audioProject)
	{
	}

	public void audioProjectClosed(AudioProject audioProject)
	{
	}

	public void audioProjectActivated(AudioProject audioProject)
	{
	}

	public void audioProjectStored(AudioProject audioProject)
	{
	}

}
