/*
 * Lazily loads one shared settings object from a stored file and keeps the clip search paths as
 * absolute path strings. Each add or remove writes the settings straight back, so changes persist
 * without a separate save call.
 */
package org.branero.devices.drum;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.model.ObjectStore;

public class DrumSettings implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String PROPS_FILE = "drum.properties";
	private static DrumSettings instance;
	
	private Collection<String> clipSearchPaths;
	
	DrumSettings() {
	}
	
	/**
	 * Synchronized so the first load happens once; any read failure is printed and replaced by
	 * fresh defaults. On Linux the defaults add the drum kit directory at that path if it is
	 * readable, and adding it also stores the settings.
	 */
	public static synchronized DrumSettings getInstance() {
		if (instance == null) {
			try {
				instance = (DrumSettings) ObjectStore.read(PROPS_FILE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (instance == null) {
				instance = new DrumSettings();
				
				// default to the Hydrogen drum kits if they are installed
				if ("Linux".equalsIgnoreCase(System.getProperty("os.name"))) {
					File hydrogenDrumkits = new File("/usr/share/hydrogen/data/drumkits");
					if (hydrogenDrumkits.exists() && hydrogenDrumkits.canRead()) {
						instance.addClipSearchPath(hydrogenDrumkits);
					}
				}
			}
		}
		return instance;
	}
	
	/**
	 * Turns an IOException into an unchecked IllegalStateException, so add and remove fail loudly
	 * when saving fails.
	 */
	private void store() {
		try {
			ObjectStore.storeInSettingsDirectory(this, PROPS_FILE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns a new set on each call, so changing it does not change the settings; an empty set
	 * means none are configured.
	 */
	public Collection<File> getClipSearchPaths() {
		Collection<File> ret = new LinkedHashSet<File>();
		if (clipSearchPaths != null) {
			for (String path : clipSearchPaths) {
				ret.add(new File(path));
			}
		}
		return ret;
	}
	
	public void addClipSearchPath(File clipSearchPath) {
		if (clipSearchPaths == null) {
			clipSearchPaths = new LinkedHashSet<String>();
		}
		clipSearchPaths.add(clipSearchPath.getAbsolutePath());
		store();
	}
	
	public void removeClipSearchPath(File clipSearchPath) {
		if (clipSearchPaths == null) {
			return;
		}
		clipSearchPaths.remove(clipSearchPath.getAbsolutePath());
		// An empty collection goes back to null, the same state as never having had a search path.
		if (clipSearchPaths.isEmpty()) {
			clipSearchPaths = null;
		}
		store();
	}

}
