/*
 * Lists the audio projects held by a remote peer over a CommandSyncSocket, downloads the chosen
 * one into a local directory and opens it through the lifecycle manager. The constructor stores
 * both collaborators and calls initGui, which builds the components, starts a background thread
 * that fills the list, and then shows the dialog. Display strings in nameList and identifiers in
 * identifierList are added in the same order, so a selected row index picks its identifier. Remote
 * projects already open locally are left out of the list.
 */
package org.branero.ui.gui.mixer;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.branero.model.AudioProject;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;
import org.branero.ui.sync.CommandSyncSocket;

public class OpenRemoteAudioProjectDialog extends CreateNewAudioProjectDialog {

	private final CommandSyncSocket commandSyncSocket;
	private final AudioProjectLifecycleManager audioProjectLifecycleManager;

	/**
	 * Remote project identifiers; element i belongs to the row shown at index i of nameList.
	 */
	private Vector<String> identifierList;
	private Vector<String> nameList;
	private JLabel projectListLabel;
	private JList<String> projectList;
	private JScrollPane projectListScroll;

	public OpenRemoteAudioProjectDialog(Object caller, CommandSyncSocket commandSyncSocket,
			AudioProjectLifecycleManager audioProjectLifecycleManager) {
		super(caller);
		this.commandSyncSocket = commandSyncSocket;
		this.audioProjectLifecycleManager = audioProjectLifecycleManager;
		initGui();
	}

	/**
	 * Left empty; this dialog's setup runs from initGui once the constructor has assigned the
	 * socket and the lifecycle manager.
	 */
	@Override
	protected void init() {
	}

	private void initGui() {

		createMainComponents();
		createApplyButton("Open Remote Audio Project");

		createProjectListComponents();
		createProjectPathComponents("Local Project Path:");

		createLayout();

		// Starts the remote listing only after the list and layout exist, since the loading thread
		// writes into projectList.
		initValues();

		// display dialog
		if (!Dialog.isButtonPressed(caller, "Open Remote Audio Project", mainPanel, applyButton)) {
			return;
		}

		// create project directory if not already present
		String projectPath = projectPathField.getText();
		// A blank path aborts with IllegalStateException before any directory is created.
		if (projectPath == null || projectPath.trim().isEmpty()) {
			throw new IllegalStateException("The audio project path must not be null.");
		}

		File projectPathFile = new File(projectPath);
		if (!projectPathFile.exists()) {
			// mkdirs also creates missing parent directories; if it fails the user is told and
			// nothing is downloaded or opened.
			if (!projectPathFile.mkdirs()) {
				Dialog.message(caller, "Error while creating new Project Directory", "The project directory '"
						+ projectPath + "' can not be created.");
				return;
			}
		}

		// last directory for creating new audio projects locally
		GuiSettings.getInstance().setLastNewProjectPathName(projectPath);

		// With no selection nothing is downloaded, although the directory has already been created
		// and remembered.
		int selectedIndex = projectList.getSelectedIndex();
		if (selectedIndex >= 0) {

			String identifier = identifierList.get(selectedIndex);

			try {
				// Downloads the remote project into the absolute local path and hands the result
				// to the lifecycle manager; a timeout is shown in a message dialog instead.
				AudioProject remoteAudioProject = commandSyncSocket.getRemoteAudioProject(identifier,
						projectPathFile.getAbsolutePath());
				audioProjectLifecycleManager.openAudioProject(remoteAudioProject);
			} catch (SocketTimeoutException ex) {
				Dialog.message(this, "Timeout While Getting Remote Audio Project", ex);
			}
		}
	}

	/**
	 * Loads the remote project list on a separate thread so the dialog can be shown while the
	 * socket call is pending; a loading notice stays on the list until the thread finishes or
	 * times out.
	 */
	private void initValues() {

		// load remote project list asynchronously
		new Thread() {

			@Override
			public void run() {

				putNotification(projectList, "Loading remote projects ...");

				try {

					identifierList = new Vector<String>();

					Map<String, String> remoteAudioProjectIdentifierToNameMap = commandSyncSocket.listRemoteAudioProjects();
					
					// if already existing locally remove project

					Collection<AudioProject> localAudioProjects = audioProjectLifecycleManager.getAudioProjects();
					for (AudioProject audioProject : localAudioProjects) {
						// Removes entries by identifier, so a remote project already open locally
						// is not offered again.
						remoteAudioProjectIdentifierToNameMap.remove(audioProject.getIdentifier());
					}

					for (Map.Entry<String, String> entry : remoteAudioProjectIdentifierToNameMap.entrySet()) {
						String identifier = entry.getKey();
						String name = entry.getValue();

						// Row text is the name, or "untitled" when it is null, followed by the
						// identifier in parentheses, e.g. "Demo (a1b2)".
						String item = ((name == null) ? "untitled" : name) + " (" + identifier + ")";

						nameList.add(item);
						identifierList.add(identifier);
					}

					projectList.setListData(nameList);
					putNotification(projectList, null);

				} catch (SocketTimeoutException ex) {
					// On timeout the exception message replaces the loading notice and the list
					// keeps its earlier rows.
					putNotification(projectList, ex.getMessage());
				}
			}
		}.start();
	}

	@Override
	protected boolean mandatoryFieldsValid() {
		// Valid only when checkProjectPath reports no problem (null) and a row is selected.
		return checkProjectPath() == null && projectList.getSelectedIndex() >= 0;
	}

	protected void createProjectListComponents() {

		projectListLabel = new JLabel("Available Projects:");

		nameList = new Vector<String>();

		projectList = new JList<String>();
		projectList.setListData(nameList);
		projectList.setVisibleRowCount(5);

		projectListScroll = CommonComponentFactory.createScrollPane(projectList);

		projectList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Any selection clears the notice; losing it asks for a choice, or says that none
				// exist when the list is empty.
				if (projectList.getSelectedIndex() >= 0) {
					putNotification(projectList, null);
				} else {
					if (nameList.isEmpty()) {
						putNotification(projectList, "No remote audio projects available.");
					} else {
						putNotification(projectList, "Please select an audio project!");
					}
				}
			}
		});
	}

	private void createLayout() {

		// Labels form the left column, with the project list and the path field plus browse button
		// on the right; the list label is centred against the scroll pane, and the path row shares
		// a baseline.
		GroupLayout layout = new GroupLayout(mainPanel);
		mainPanel.setLayout(layout);

		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);

		layout.setHorizontalGroup(layout.createParallelGroup().addComponent(notificationLabel)
				.addGroup(layout.createSequentialGroup()

						.addGroup(layout.createParallelGroup().addComponent(projectListLabel)
								.addComponent(projectPathLabel))

						.addGroup(layout.createParallelGroup().addComponent(projectListScroll).addGroup(
								layout.createSequentialGroup().addComponent(projectPathField)
										.addComponent(searchProjectPathButton)))));

		layout.setVerticalGroup(layout.createSequentialGroup().addComponent(notificationLabel)
				.addGroup(

						layout.createSequentialGroup()
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.CENTER)
												.addComponent(projectListLabel).addComponent(projectListScroll))
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(projectPathLabel).addComponent(projectPathField)
												.addComponent(searchProjectPathButton))).addGap(20));
	}
}
