/*
 * Holds GUI-wide state in one lazily created instance: the GUI settings and an audio project
 * template read from the file those settings name. The static settings accessor and the instance
 * getters share that one instance, so whatever is loaded or set once is seen by every caller.
 */
package org.branero.ui.gui;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.branero.model.AudioProject;

public class GlobalGuiContext {

	private GuiSettings settings;
	private AudioProject projectTemplate;

	private GlobalGuiContext() {
	}

	/**
	 * Singleton pattern: initialization-on-demand holder
	 */
	private static class GlobalGuiContextHolder {
		private static GlobalGuiContext instance = new GlobalGuiContext();
	}

	/**
	 * The instance is built when the holder class is first initialized, which happens on the first
	 * call here.
	 */
	public static GlobalGuiContext getInstance() {
		return GlobalGuiContextHolder.instance;
	}

	public static GuiSettings getGuiSettings() {
		return getInstance().getSettings();
	}

	public GuiSettings getSettings() {
		// Settings are loaded on first request and then cached for all later calls.
		if (settings == null) {
			settings = GuiSettings.load();
		}
		return settings;
	}

	/**
	 * Get the project template audio project from settings as defined by
	 * settings
	 */
	public AudioProject getProjectTemplate() {
		// Only a successful load is cached; a missing file name, an unreadable file or a failed
		// load returns null and is retried on the next call.
		if (projectTemplate == null) {
			final String projectTemplateFileName = getSettings().getProjectTemplateFileName();

			if (projectTemplateFileName == null)
				return null;
			File templateFile = new File(projectTemplateFileName);
			if (!templateFile.exists() || !templateFile.canRead())
				return null;
			// Every listed failure prints its stack trace and falls through, so projectTemplate
			// stays null.
			try {
				projectTemplate = AudioProject.load(templateFile);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return projectTemplate;
	}

	/**
	 * Store internally the current template project such that it can be reused
	 * for any future audio project.
	 * 
	 */
	public void setProjectTemplate(AudioProject projectTemplate) {
		// Passing null clears the cache, so the next getProjectTemplate reloads from the settings
		// file.
		this.projectTemplate = projectTemplate;
	}
}
