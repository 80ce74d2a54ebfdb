/*
 * Tracks which projects are open as the keys of an insertion-ordered map to their modification
 * observers, along with the currently active project. Its methods drive dialogs and file choosers,
 * load and store projects, and report each step through inherited fire methods. Opening registers
 * an observer, then fires opened, then activated. Closing may ask to save unsaved changes, then
 * removes the project, fires closed, and activates the first remaining project or null.
 */
package org.branero.ui.gui.mixer;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JFileChooser;

import org.branero.model.AudioProject;
import org.branero.ui.AudioProjectLifecycleObserver;
import org.branero.ui.AudioProjectModificationObserver;
import org.branero.ui.gui.AudioProjectFileFilter;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;

/**
 * Manages the state of the open audio projects.
 * Provides functionality for creating, opening, storing and closing
 * audio projects.
 */
class AudioProjectLifecycleManager extends AudioProjectLifecycleObserver
{
    /**
     * The keys are the open projects. Their insertion order decides which project becomes active
     * after a close.
     */
    private final Map<AudioProject, AudioProjectModificationObserver> audioProjectModificationObserverMap = new LinkedHashMap<AudioProject, AudioProjectModificationObserver>();
    private AudioProject activeAudioProject;

    public AudioProjectLifecycleManager() {
    }

    public void newAudioProject() {
    	CreateNewAudioProjectDialog createProjectDialog = new CreateNewAudioProjectDialog(this);
        AudioProject newProject = createProjectDialog.getAudioProject();
        // A null project means the creation dialog was cancelled.
        if (newProject == null) return;
		openAudioProject(newProject);
    }

	public void editActiveAudioProject() {
		AudioProject project = activeAudioProject;
        if (project == null) return;
		new EditAudioProjectDialog(this, project);
	}

    public void openAudioProject() {
        String fileName = GuiSettings.getInstance().getLastOpenedFileName();
        // When no file was opened before, the chooser starts at the active project's path instead.
        if (fileName == null && activeAudioProject != null) {
            fileName = activeAudioProject.getProjectPath();
        }
        File path;
        if (fileName != null) path = new File(fileName);
        else path = null;
		File file = selectAudioFile(path, true);
        if (file == null) return;
        loadAudioProject(file);
    }

	/**
	 * The open flag selects an open or a save dialog. Both have no parent component and return
	 * null unless approved.
	 */
	private static File selectAudioFile(File file, boolean open) {
		JFileChooser jfc;
		if (file != null) jfc = new JFileChooser(file);
		else jfc = new JFileChooser();
        jfc.setFileFilter(new AudioProjectFileFilter());
        int status = open ? jfc.showOpenDialog(null) : jfc.showSaveDialog(null);
        return (status == JFileChooser.APPROVE_OPTION) ? jfc.getSelectedFile() : null;
	}

    public void loadLastOpenedAudioProject() {
        String lastOpenedFileName = GuiSettings.getInstance().getLastOpenedFileName();
        if (lastOpenedFileName != null)
            loadAudioProject(new File(lastOpenedFileName));
    }

    public void loadAudioProject(File file) {
        try {
			AudioProject project = AudioProject.load(file);
            // Open projects are matched by unique name, because loading always yields a new
            // instance.
            if (isOpen(project))
                Dialog.message(this, "Open Project", "The project is already open.");
            else {
				openAudioProject(project);
                // The last opened file name is recorded only after a load succeeds and was not a
                // duplicate.
                GuiSettings.getInstance().setLastOpenedFileName(file.getAbsolutePath());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            String linesep = System.getProperty("line.separator");
            Dialog.asyncMessage(this, "Error while loading audio project", "Error while loading file " + file.getAbsolutePath() + linesep + linesep + "Cause: " + e);
        }
    }

    public void openAudioProject(AudioProject audioProject) {
		AudioProjectModificationObserver observer = new AudioProjectModificationObserver(audioProject);
		unregisterAudioProject(audioProject);
		// The project is registered before the opened event fires, so listeners already see it as
		// open.
		audioProjectModificationObserverMap.put(audioProject, observer);
		fireAudioProjectOpened(audioProject);
		activateAudioProject(audioProject); // fires audioProjectActivated(...)
    }

	public void storeActiveAudioProject()
		throws IOException
	{
		// When no project is active, storeAudioProject returns at once without storing.
		storeAudioProject(activeAudioProject);
    }

	public void storeActiveAudioProjectAs()
		throws IOException
	{
		AudioProject project = activeAudioProject;
		if (project == null) return;
		File projectFile = project.getProjectFile();
		// When no project file is set, the project path supplies the chooser's starting location.
		if (projectFile == null) projectFile = new File(project.getProjectPath());
		File file = selectAudioFile(projectFile, false);
		if (file == null) return;
		// The chosen file replaces the project file before storing, even if the store then throws.
		project.setProjectFile(file);
		storeAudioProject(project);
	}

	private boolean storeAudioProject(AudioProject project)
		throws IOException
	{
		// A null project counts as success, so closing can continue.
		if (project == null) return true;
		if (project.getProjectFile() == null) {
			File file = selectAudioFile(new File(project.getProjectPath()), false);
			// False means the save dialog was cancelled, and closeAudioProject then aborts the
			// close.
			if (file == null) return false;
			project.setProjectFile(file);
		}
        project.store();
        fireAudioProjectStored(project);
		return true;
	}

    private boolean isOpen(AudioProject audioProject) {
        for (AudioProject project : audioProjectModificationObserverMap.keySet())
            if (project.getUniqueName().equals(audioProject.getUniqueName())) return true;
        return false;
    }

	public boolean closeAllAudioProjects()
		throws IOException
	{
		// The keys are copied because closeAudioProject removes entries while this loop runs. The
		// loop stops at the first refusal, and projects closed before it stay closed.
		for (AudioProject audioProject : new LinkedHashSet<AudioProject>(audioProjectModificationObserverMap.keySet()))
			if (!closeAudioProject(audioProject)) return false;
        return true;
    }

	public boolean closeActiveAudioProject()
		throws IOException
	{
		return closeAudioProject(activeAudioProject);
	}

	private boolean closeAudioProject(AudioProject project)
		throws IOException
	{
		if (project != null) {
			AudioProjectModificationObserver observer = audioProjectModificationObserverMap.get(project);
			// This lookup assumes the project is registered in the map, so a project that was
			// never opened here would fail.
			if (observer.isModified()) {
				Dialog.YesNoCancel yesNoCancel = Dialog.yesNoCancel(this, "Unsaved Modifications", "The project '" + project.getUniqueName() + "' has been modified. Do you want to save the changes?");
				// Yes stores the project and aborts if the save dialog is cancelled. Cancel aborts
				// the close. Any other answer closes without saving.
				switch (yesNoCancel) {
					case Yes:
						if (!storeAudioProject(project)) return false;
						break;
					case Cancel:
						return false;
					default:
						// do nothing ...
						break;
				}
			}
			audioProjectModificationObserverMap.remove(project);
			fireAudioProjectClosed(project);
			// The earliest opened remaining project becomes active, or null when none is left.
			if (!audioProjectModificationObserverMap.isEmpty())
				activateAudioProject(audioProjectModificationObserverMap.keySet().iterator().next());
			else
				activateAudioProject(null);
		}
		return true;
	}

    /**
     * Sets the active project without checking that it is open, and fires activated even for null.
     */
    public void activateAudioProject(AudioProject audioProject) {
		this.activeAudioProject = audioProject;
		fireAudioProjectActivated(audioProject);
    }

	public AudioProject getActiveAudioProject() {
		return activeAudioProject;
    }

	public AudioProjectModificationObserver getActiveAudioProjectModificationObserver() {
		if (activeAudioProject == null) return null;
        return audioProjectModificationObserverMap.get(activeAudioProject);
    }

	@Override
	public Collection<AudioProject> getAudioProjects() {
		// The result merges this manager's open projects with those from the superclass. The set
		// drops duplicates and keeps this manager's projects first.
		LinkedHashSet<AudioProject> ret = new LinkedHashSet<AudioProject>(audioProjectModificationObserverMap.keySet());
		ret.addAll(super.getAudioProjects());
		return ret;
	}
}
