package org.branero.ui.gui;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

import org.branero.model.AudioProject;

/**
 * File chooser filter for audio project files (ending with {@link AudioProject#FILEENDING}).
 * Directories are accepted as well, so the user can navigate.
 */
public class AudioProjectFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith(AudioProject.FILEENDING);
	}

	@Override
	public String getDescription() {
		return "Audio Project (*" + AudioProject.FILEENDING + ")";
	}
}
