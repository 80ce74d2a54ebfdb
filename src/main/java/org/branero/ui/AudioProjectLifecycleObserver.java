package org.branero.ui;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.model.AudioProject;
import org.branero.model.AudioProjectLifecycleListener;
import org.branero.model.AudioProjectLifecycleObservable;

/**
 * This class is an observing class for audio project lifecycle informations. It manages {@link #registerAudioProject(AudioProject) registered} audio projects and {@link AudioProjectLifecycleListener listener}.
 */
public class AudioProjectLifecycleObserver implements AudioProjectLifecycleObservable {
	
	/**
	 * All registered listener.
	 */
	private Collection<AudioProjectLifecycleListener> listeners;
	
	/**
	 * All registered audio projects.
	 */
	private Collection<AudioProject> registeredAudioProjects;
	
	/**
	 * Registers the specified audio project at this manager.
	 * 
	 * @param audioProject the audio project to register
	 */
	@Override
	public void registerAudioProject(AudioProject audioProject) {
		// Both collections are created lazily, and null means empty throughout this class.
		if (this.registeredAudioProjects == null) {
			this.registeredAudioProjects = new LinkedHashSet<AudioProject>();
		}
		// A set keeps registration order and ignores a project registered twice.
		this.registeredAudioProjects.add(audioProject);
	}
	
	/**
	 * Unregisters the specified audio project at this manager.
	 * 
	 * @param audioProject the audio project to unregister
	 */
	@Override
	public void unregisterAudioProject(AudioProject audioProject) {
		if (this.registeredAudioProjects == null) {
			return;
		}
		this.registeredAudioProjects.remove(audioProject);
		if (this.registeredAudioProjects.isEmpty()) {
			// The collection is dropped when the last project leaves, which returns to the
			// null-means-empty state.
			this.registeredAudioProjects = null;
		}
	}
	
	@Override
	public Collection<AudioProject> getAudioProjects() {
		// This returns a copy in registration order, so callers cannot change the registry through
		// it.
		LinkedHashSet<AudioProject> ret = new LinkedHashSet<AudioProject>();
		if (this.registeredAudioProjects != null) {
			ret.addAll(this.registeredAudioProjects);
		}
		return ret;
	}
	
	protected void fireAudioProjectOpened(AudioProject audioProject) {
		// The project is notified before any listener, also when none is registered.
		audioProject.fireAudioProjectOpened();
		if (this.listeners == null) {
			return;
		}
		// Iterating a copy lets listeners add or remove listeners during notification.
		for (AudioProjectLifecycleListener listener : new LinkedHashSet<AudioProjectLifecycleListener>(this.listeners)) {
			listener.audioProjectOpened(audioProject);
		}
	}
	
	protected void fireAudioProjectClosed(AudioProject audioProject) {
		audioProject.fireAudioProjectClosed();
		if (this.listeners == null) {
			return;
		}
		for (AudioProjectLifecycleListener listener : new LinkedHashSet<AudioProjectLifecycleListener>(this.listeners)) {
			listener.audioProjectClosed(audioProject);
		}
	}
	
	protected void fireAudioProjectStored(AudioProject audioProject) {
		audioProject.fireAudioProjectStored();
		if (this.listeners == null) {
			return;
		}
		for (AudioProjectLifecycleListener listener : new LinkedHashSet<AudioProjectLifecycleListener>(this.listeners)) {
			listener.audioProjectStored(audioProject);
		}
	}
	
	protected void fireAudioProjectActivated(AudioProject audioProject) {
		// null may be passed here. Listeners receive it, but no project is notified.
		if (audioProject != null) {
			audioProject.fireAudioProjectActivated();
		}
		if (this.listeners == null) {
			return;
		}
		for (AudioProjectLifecycleListener listener : new LinkedHashSet<AudioProjectLifecycleListener>(this.listeners)) {
			listener.audioProjectActivated(audioProject);
		}
	}
	
	/**
	 * Adds the given listener to listen for audio project lifecycle events.
	 * 
	 * @param listener the new listener
	 */
	@Override
	public void addAudioProjectLifecycleListener(AudioProjectLifecycleListener listener) {
		if (this.listeners == null) {
			this.listeners = new LinkedHashSet<AudioProjectLifecycleListener>();
		}
		this.listeners.add(listener);
	}
	
	/**
	 * Removes the given listener.
	 * 
	 * @param listener listener to remove.
	 */
	@Override
	public void removeAudioProjectLifecycleListener(AudioProjectLifecycleListener listener) {
		if (this.listeners == null) {
			return;
		}
		this.listeners.remove(listener);
	}

}
