/*
 * Declares registering and unregistering audio projects, reading the registered ones, and adding
 * or removing lifecycle listeners; when those listeners are called is left to implementations.
 */
package org.branero.model;

import java.util.Collection;

public interface AudioProjectLifecycleObservable
{

	public abstract void registerAudioProject(AudioProject audioProject);

	public abstract void unregisterAudioProject(AudioProject audioProject);

	public abstract Collection<AudioProject> getAudioProjects();

	public abstract void addAudioProjectLifecycleListener(AudioProjectLifecycleListener l);

	public abstract void removeAudioProjectLifecycleListener(AudioProjectLifecycleListener l);

}
