/*
 * Shows a form that collects a name, a target directory and an optional template file, then
 * creates an audio project from them. The constructor builds the widgets, runs the checks once for
 * the values prefilled from GuiSettings, lays out the panel and passes it to
 * Dialog.isButtonPressed. Only when that returns true does it create the directory, load the
 * template and build the project. Document listeners rerun checkProjectPath or checkTemplateFile
 * on each edit and hand the result to putNotification. The created project, or null, is read back
 * through getAudioProject.
 */
package org.branero.ui.gui.mixer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.branero.model.AudioProject;
import org.branero.model.ObjectStore;
import org.branero.ui.gui.AudioProjectFileFilter;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;
import org.branero.ui.gui.ImageButtonComponent;
import org.branero.ui.gui.NotificationDialog;

public class CreateNewAudioProjectDialog extends NotificationDialog {

	
	JLabel projectNameLabel;
	JTextField projectNameField;
	JLabel projectPathLabel;	
	JTextField projectPathField;
	JComponent searchProjectPathButton;
	
	JLabel templatePathLabel;
	JTextField templatePathField;
	JComponent searchTemplatePathButton;
	
	
	/**
	 * Stays null when the dialog is cancelled, when the directory cannot be made or when creation
	 * throws; it is set only as the last step of a successful create.
	 */
	AudioProject audioProject;
	
	JPanel mainPanel;
	
	
	public CreateNewAudioProjectDialog(Object caller) {
		super(caller);
		init();
	}	
	
	
	/**
	 * Every component is created before evaluateMandatoryFields and createLayout because both read
	 * the fields, and applyButton must exist before Dialog.isButtonPressed receives it.
	 */
	protected void init() {
		createMainComponents();
		createApplyButton("Create Audio Project");
		createProjectNameComponents();
		createProjectPathComponents("Project Path:");
		createTemplatePathComponents();
		evaluateMandatoryFields();	
		createLayout();
		if (Dialog.isButtonPressed(caller, "Create New Audio Project", mainPanel, applyButton)) {
			String projectPath = projectPathField.getText();
			// mandatoryFieldsValid keeps an empty path from getting here.
			if (projectPath == null || projectPath.trim().isEmpty())
				throw new IllegalStateException("The audio project path must not be null.");
				
			File projectPathFile = new File(projectPath);
			// An existing directory is reused; otherwise mkdirs also creates any missing parents,
			// and a false result from it leads to the error message in the else branch.
			if (projectPathFile.exists() || projectPathFile.mkdirs()) {
				// The path is remembered only once the directory exists, so the next dialog opens
				// with it prefilled.
				GuiSettings.getInstance().setLastNewProjectPathName(projectPath);
				String templateFileName = templatePathField.getText();				
				// A template that fails to load is reported and left null, after which the project
				// is still created without one.
				AudioProject templateProject = null;
				if (templateFileName != null && !templateFileName.trim().isEmpty()) {
					try {
						templateProject = AudioProject.load(new File(templateFileName));
					} catch (Exception ex) {
						ex.printStackTrace();
						Dialog.message(caller, "Error while loading project template", ex);				
					}				
				}
				try {
					AudioProject newProject = AudioProject.createAudioProject(projectPath, templateProject);
					String projectName = projectNameField.getText();
					if (projectName != null && !projectName.trim().isEmpty())
						newProject.setName(projectName);
					if (templateFileName != null && !templateFileName.trim().isEmpty())
						newProject.setTemplateFileName(templateFileName);
					// Stored even when empty, so the template field of the next dialog starts out
					// the same way.
					GuiSettings.getInstance().setProjectTemplateFileName(templateFileName);
					audioProject = newProject;
				} catch (Exception ex) {
					ex.printStackTrace();
					Dialog.message(caller, "Error while creating audio project", ex);
				}
			}
			else {
				Dialog.message(caller, "Error while creating new Project Directory", "The project directory '" + projectPath + "' can not be created.");
			}
		}
	}
	
	
	/**
	 * The listeners are added after the fields get their prefilled text, so no document event
	 * fires for those values; this call runs the checks once for them. Empty fields are skipped so
	 * that an empty form opens without notifications.
	 */
	protected void evaluateMandatoryFields() {
		String projectPath = projectPathField.getText();
		if (projectPath != null && !projectPath.trim().isEmpty())
			evaluateProjectPath();
		String templatePath = templatePathField.getText();
		if (templatePath != null && !templatePath.trim().isEmpty())
			evaluateTemplateFile();
	}
	
	
	protected void createApplyButton(String text) {
		applyButton = new JButton(text);
		applyButton.setEnabled(false);
	}
	
	
	protected void createMainComponents() {
		mainPanel = new JPanel();
		mainPanel.setOpaque(false);
	}
	
	
	/**
	 * Labels share one column and fields another; each path row places its browse button after the
	 * field, and rows align on the baseline so label text lines up with field text.
	 */
	private void createLayout() {
		GroupLayout layout = new GroupLayout(mainPanel);
		mainPanel.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		layout.setHorizontalGroup(
			layout.createParallelGroup()
				.addComponent(notificationLabel)
				.addGroup(layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup()	
						.addComponent(projectNameLabel)					
						.addComponent(projectPathLabel)							
						.addComponent(templatePathLabel)							
					)
					.addGroup(layout.createParallelGroup()	
						.addComponent(projectNameField)					
						.addGroup(layout.createSequentialGroup()
							.addComponent(projectPathField)							
							.addComponent(searchProjectPathButton)	
						)
						.addGroup(layout.createSequentialGroup()
							.addComponent(templatePathField)							
							.addComponent(searchTemplatePathButton)	
						)
					)		
				)	
		);
		layout.setVerticalGroup(
			layout.createSequentialGroup()
			.addComponent(notificationLabel)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(projectNameLabel)
				.addComponent(projectNameField)
			)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(projectPathLabel)
				.addComponent(projectPathField)
				.addComponent(searchProjectPathButton)
			)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(templatePathLabel)
				.addComponent(templatePathField)
				.addComponent(searchTemplatePathButton)
			)
			.addGap(20)
		);
	}
	
	
	protected void createTemplatePathComponents() {
		templatePathLabel = new JLabel("Template File:");
		templatePathField = new JTextField(GuiSettings.getInstance().getProjectTemplateFileName(), 30);
		// Each edit, down to a single keystroke, reruns the template check, which loads the file
		// whenever it exists and is readable.
		templatePathField.getDocument().addDocumentListener(new DocumentListener() {
		
			@Override		
			public void insertUpdate(DocumentEvent e) {
				evaluateTemplateFile();				
			}

			@Override		
			public void removeUpdate(DocumentEvent e) {
				evaluateTemplateFile();				
			}

			@Override		
			public void changedUpdate(DocumentEvent e) {
				evaluateTemplateFile();				
			}			
			
		});
		
		
		searchTemplatePathButton = new ImageButtonComponent("org/branero/ui/gui/open-directory.png");
		searchTemplatePathButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				String fileName = templatePathField.getText();
				// An empty field falls back to the saved template name; if that is empty too, the
				// chooser opens at its default directory.
				if (fileName == null || fileName.trim().isEmpty())
					fileName = GuiSettings.getInstance().getProjectTemplateFileName();
			
				JFileChooser jfc = fileName == null || fileName.trim().isEmpty() ? new JFileChooser() : new JFileChooser(new File(fileName));
				jfc.setFileFilter(new AudioProjectFileFilter());
				int status = jfc.showOpenDialog(null);
				if (status == JFileChooser.APPROVE_OPTION) {
					File path = jfc.getSelectedFile();
					String newPath = path.getAbsolutePath();		
					templatePathField.setText(newPath);
				}						
			}		
		});
	
	
	}
	
	
	
	protected void createProjectPathComponents(String label) {
		projectPathLabel = new JLabel(label);
		projectPathField = new JTextField(30);
		projectPathField.setText(GuiSettings.getInstance().getLastNewProjectPathName());
		projectPathField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				evaluateProjectPath();				
			}


			@Override
			public void removeUpdate(DocumentEvent e) {
				evaluateProjectPath();			
			}


			@Override
			public void changedUpdate(DocumentEvent e) {
				evaluateProjectPath();				
			}		
		});
		searchProjectPathButton = new ImageButtonComponent("org/branero/ui/gui/open-directory.png");
		searchProjectPathButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// With an empty field the chooser starts near the last project path: an existing
				// directory /a/b/c opens at /a/b, an existing file /a/b/c opens at /a, and a path
				// that does not exist is used as it stands.
				File initialPath = null;
				String fileName = projectPathField.getText();				
				if (fileName != null && !fileName.trim().isEmpty()) {
					initialPath = new File(fileName);
				} else {				
					fileName = GuiSettings.getInstance().getLastNewProjectPathName();
					if (fileName != null) {
						initialPath = new File(fileName);
						File parentFile = initialPath.getParentFile();
						if (initialPath.exists() && parentFile != null) {
							File grandParentFile = parentFile.getParentFile();
							if (initialPath.isFile() && grandParentFile != null)
								initialPath = grandParentFile;
							else
								initialPath = parentFile;
						}
					} 
				}					
				JFileChooser jfc = initialPath == null ? new JFileChooser() : new JFileChooser(initialPath);
				// Only directories can be picked, since the project path names a directory.
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int status = jfc.showOpenDialog(null);
				if (status == JFileChooser.APPROVE_OPTION) {
					File path = jfc.getSelectedFile();
					String newPath = path.getAbsolutePath();		
					projectPathField.setText(newPath);
				}						
			}		
		});	
	}
	
	
	protected void createProjectNameComponents() {
		projectNameLabel = new JLabel("Project Name:");
		projectNameField = new JTextField(30);		
	}
	
	/**
	 * Returns null when the path is usable, otherwise the message of the first failing rule:
	 * empty, absent without a parent, an existing plain file, an existing unwritable entry, or an
	 * absent path that ObjectStore.hasAnyWritableParentDirectory rejects. For example, a missing
	 * bare name such as 'songs' has no parent and gets the absolute-path message, while a missing
	 * '/x/songs' passes if that check accepts it.
	 */
	protected String checkProjectPath() {
		String projectPathName = projectPathField.getText();
		if (projectPathName != null && !projectPathName.trim().isEmpty()) {
			File projectPathFile = new File(projectPathName.trim());
			// An existing entry passes here even as a bare name; an absent one needs a parent
			// component.
			if (projectPathFile.exists() || projectPathFile.getParentFile() != null) {
				if (!projectPathFile.exists() || !projectPathFile.isFile()) {
					if (!projectPathFile.exists() || projectPathFile.canWrite()) {
						if (projectPathFile.exists() || ObjectStore.hasAnyWritableParentDirectory(projectPathFile)) {
							return null;
						} else {
							return "The Project Path can not be created because there is no writable parent directory.";
						}
					} else {
						return "The Project Path is not writable.";
					}
				} else {
					return "The Project Path is no directory.";
				}
			} 
			else
			{
				return "The Project Path must be an absolute path.";
			}
		} else {
			return "Please select a Project Path!";
		}
	}
				
	/**
	 * An empty template field counts as valid because the template is optional. Otherwise the file
	 * must exist, be a regular readable file and load through AudioProject.load, and a load
	 * failure's message is wrapped into the corruption text.
	 */
	private String checkTemplateFile() {
		String templateFileName = templatePathField.getText();
		if (templateFileName != null && !templateFileName.trim().isEmpty()) {
			File templateFile = new File(templateFileName.trim());			
			if (templateFile.exists()) {
				if (templateFile.isFile()) {
					if (templateFile.canRead()) {
						try {
							// The loaded project is thrown away; loading only proves the file is
							// usable, and init loads it again on apply.
							AudioProject.load(templateFile);
							return null;
						} catch (Exception e) {
							return "The Template File is corrupt. (" + e.getMessage().trim() + ")";
						}
					} else {
						return "The Template File is not readable.";
					}
				} else {
					return "The Template File is no file.";
				}
			} else {
				return "The Template File does not exist.";
			}			
		} else {
			return null;
		}
	}


	private void evaluateProjectPath() {
		// putNotification gets null when the check passes, so the same call both sets and clears
		// the field's message.
		putNotification(projectPathField, checkProjectPath());	
	}
	
	
	private void evaluateTemplateFile() {
		putNotification(templatePathField, checkTemplateFile());			
	}
	
	
	/**
	 * The path is checked here too: a template chosen first would otherwise enable the button
	 * while the untouched path field shows no notification.
	 */
	@Override
	protected boolean mandatoryFieldsValid() {
		return checkProjectPath() == null && checkTemplateFile() == null;
	}
	
	
	/**
	 * Null unless init created a project.
	 */
	public AudioProject getAudioProject() {
		return audioProject;
	}
	
	
}
