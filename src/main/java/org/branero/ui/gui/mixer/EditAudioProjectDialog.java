/*
 * Shows an existing audio project's name, paths and audio format in editable fields, checks the
 * format values as they are typed, and copies everything back into the project when the apply
 * button is pressed. The constructor fills the fields from the project, then attaches listeners,
 * builds the layout and shows the dialog, in that order. Edits to the sample rate or sample size
 * field first run a per-field check. Only if that text parses as an integer does the combined
 * format check run. The big endian and channel controls go straight to the combined check, which
 * asks the audio mixer to verify the four values together.
 */
package org.branero.ui.gui.mixer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.branero.model.AudioChannels;
import org.branero.model.AudioMixer;
import org.branero.model.AudioProject;
import org.branero.ui.gui.AudioChannelsCheckBox;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.LightEmittingDiodeCheckBox;

/**
 * With this dialog you can edit properties of an {@code AudioProject},
 * including its name, paths and audio format values.
 */
public class EditAudioProjectDialog extends CreateNewAudioProjectDialog {
	
	/**
	 * Used only as the putNotification key for combined format messages, so they are kept apart
	 * from the per-field messages keyed by the text fields themselves.
	 */
	private final Object audioFormatNotificationKey = new Object();
	
	private JLabel sampleRateLabel;
	private JTextField sampleRateField;
	
	private JLabel sampleSizeLabel;
	private JTextField sampleSizeField;
	
	private JLabel bigEndianLabel;
	private JCheckBox bigEndianCheckBox;
	
	private JLabel audioChannelsLabel;
	private AudioChannelsCheckBox audioChannelsCheckBox;
	
	/**
	 * @see Dialog
	 * @param caller The caller of the dialog.<br>
	 * @param audioProject Can not be null.<br>
	 */
	public EditAudioProjectDialog(Object caller, AudioProject audioProject) {
		// The constructor never calls init, yet initValues, registerListeners and createLayout
		// below all use the components it builds, so they must already exist once this returns.
		super(caller);
		
		if (audioProject == null) {
			throw new IllegalArgumentException("The Audio Project must no be null." );
		}
		// Assigns the project field declared in the superclass, which the helpers below read.
		this.audioProject = audioProject;
		
		initValues();
		// Runs after initValues, so filling the fields with setText does not fire the document
		// listeners and raise notifications for the stored values.
		registerListeners();
		createLayout();
		showDialog();
	}

	@Override
	protected void init() {
		super.createMainComponents();
		// The shared main components are created before the apply button and the field groups.
		createApplyButton("Apply Changes");
		
		super.createProjectNameComponents();
		super.createProjectPathComponents("Project Path:");
		super.createTemplatePathComponents();
		createSampleRateComponents();
		createSampleSizeComponents();
		createBigEndianComponents();
		createAudioChannelsComponents();
	}
	
	
	private void createAudioChannelsComponents() {
		audioChannelsLabel = new JLabel("Channels:");
		audioChannelsCheckBox = new AudioChannelsCheckBox();
	}


	private void createBigEndianComponents() {
		bigEndianLabel = new JLabel("Big Endian:");
		bigEndianCheckBox = new LightEmittingDiodeCheckBox();
	}

	private void createSampleSizeComponents() {
		sampleSizeLabel = new JLabel("Sample Size In Bits:");
		sampleSizeField = new JTextField(5);
	}

	private void createSampleRateComponents() {
		sampleRateLabel = new JLabel("Sample Rate:");
		sampleRateField = new JTextField(5);
	}

	private void initValues() {
		projectNameField.setText(audioProject.getName());
		projectPathField.setText(audioProject.getProjectPath());
		templatePathField.setText(audioProject.getTemplateFileName());
		sampleRateField.setText(String.valueOf(audioProject.getSampleRate()));
		sampleSizeField.setText(String.valueOf(audioProject.getSampleSizeInBits()));
		bigEndianCheckBox.setSelected(audioProject.isBigEndian());
		audioChannelsCheckBox.setAudioChannels(audioProject.getChannels());
	}
	
	private void registerListeners() {
		// Each of the three document callbacks re-checks the whole text, so any insertion,
		// deletion or attribute change leads to the same validation.
		sampleSizeField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void insertUpdate(DocumentEvent e) {
				evaluateSampleSize();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				evaluateSampleSize();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				evaluateSampleSize();
			}
		});
		sampleRateField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void insertUpdate(DocumentEvent e) {
				evaluateSampleRate();				
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				evaluateSampleRate();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				evaluateSampleRate();
			}
		});
		// Toggling either control only triggers the combined format check, because neither can
		// hold a malformed value.
		bigEndianCheckBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				checkAudioFormat();
			}
		});
		audioChannelsCheckBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				checkAudioFormat();
			}
		});
	}
	
	private void showDialog() {
		// Values are written back only when Dialog.isButtonPressed reports the apply button.
		// Otherwise the project is left unchanged.
		if (Dialog.isButtonPressed(caller, "Audio Project Settings", super.mainPanel, super.applyButton)) {
			
			String projectPath = projectPathField.getText();
			// A blank project path is rejected with an IllegalStateException, after the dialog has
			// already returned.
			if (projectPath == null || projectPath.trim().isEmpty()) {
				throw new IllegalStateException("The audio project path must not be null.");
			}
			audioProject.setProjectPath(projectPath);
			
			String projectName = projectNameField.getText();
			// A name or template path that is empty or only whitespace is stored as null rather
			// than as text.
			if (projectName == null || projectName.trim().isEmpty()) {
				audioProject.setName(null);
			} else {
				audioProject.setName(projectName);
			}
			
			String templateFileName = templatePathField.getText();
			if (templateFileName == null || templateFileName.trim().isEmpty()) {
				audioProject.setTemplateFileName(null);
			} else {
				audioProject.setTemplateFileName(templateFileName);
			}
			
			audioProject.setSampleRate(Integer.parseInt(sampleRateField.getText()));
			audioProject.setSampleSizeInBits(Integer.parseInt(sampleSizeField.getText()));
			audioProject.setChannels(audioChannelsCheckBox.getAudioChannels());
			audioProject.setBigEndian(bigEndianCheckBox.isSelected());

		}
	}
	
	/**
	 * If either number field does not parse, this returns without touching its notification,
	 * because the per-field check already reports that. For example, with the rate "44100" and the
	 * size "abc", the method stops at the second parse.
	 */
	private void checkAudioFormat() {
		int sampleRate;
		try {
			sampleRate = Integer.parseInt(sampleRateField.getText());
		} catch (NumberFormatException e) {
			return;
		}
		int sampleSizeInBits;
		try {
			sampleSizeInBits = Integer.parseInt(sampleSizeField.getText());
		} catch (NumberFormatException e) {
			return;
		}

		AudioChannels channels = audioChannelsCheckBox.getAudioChannels();
		boolean bigEndian = bigEndianCheckBox.isSelected();
		
		String message = null;
		
		try {
			// Any exception from verification becomes the notification text. When verification
			// passes, the message stays null.
			AudioMixer.getInstance().verifyAudioFormat(sampleRate, sampleSizeInBits, channels, bigEndian);
		} catch (Exception e) {
			message = e.getMessage();
		}
		
		putNotification(audioFormatNotificationKey, message);
	}
	
	private void createLayout() {
		GroupLayout layout = new GroupLayout(mainPanel);
		mainPanel.setLayout(layout);
		
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		
		// Horizontally there are three stacked bands: the notification label, a two-column block
		// of project labels and fields (each path field followed by its search button), and a
		// four-column block pairing rate and size with channels and big endian.
		layout.setHorizontalGroup(layout.createParallelGroup()
		.addComponent(super.notificationLabel)
		.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(projectNameLabel)
						.addComponent(projectPathLabel)
						.addComponent(templatePathLabel))
				.addGroup(layout.createParallelGroup()
						.addComponent(projectNameField)
						.addGroup(layout.createSequentialGroup()
								.addComponent(projectPathField)
								.addComponent(searchProjectPathButton))
						.addGroup(layout.createSequentialGroup()
								.addComponent(templatePathField)
								.addComponent(searchTemplatePathButton))
						))
		.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(sampleRateLabel)
						.addComponent(sampleSizeLabel)
						)
				.addGroup(layout.createParallelGroup()
						.addComponent(sampleRateField)
						.addComponent(sampleSizeField)
						)
				.addGroup(layout.createParallelGroup()
						.addComponent(audioChannelsLabel)
						.addComponent(bigEndianLabel)
						)
				.addGroup(layout.createParallelGroup()
						.addComponent(audioChannelsCheckBox)
						.addComponent(bigEndianCheckBox)
						)
				)			
		);
		
		// Vertically each row is baseline aligned: notification, name, path, template, then rate
		// beside channels and size beside big endian, with a 20-pixel gap at the bottom.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(super.notificationLabel)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(projectNameLabel)
					.addComponent(projectNameField))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(projectPathLabel)
						.addComponent(projectPathField)
						.addComponent(searchProjectPathButton))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(templatePathLabel)
						.addComponent(templatePathField)
						.addComponent(projectPathField)
						.addComponent(searchTemplatePathButton))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(sampleRateLabel)
						.addComponent(sampleRateField)
						.addComponent(audioChannelsLabel)
						.addComponent(audioChannelsCheckBox)
						)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(sampleSizeLabel)
						.addComponent(sampleSizeField)
						.addComponent(bigEndianLabel)
						.addComponent(bigEndianCheckBox)
						)
            	.addGap(20)
			);
	}

private void evaluateSampleRate() {
	String sampleRateString = sampleRateField.getText();
	
	String message = null;
	
	// The blank test trims first, so "   " gets the no-value message. A value such as "44100"
	// clears the field notification and goes on to the combined check.
	if (sampleRateString == null || sampleRateString.trim().isEmpty()) {
		message = "Sample Rate has no value.";
	} else {
		try {
			Integer.parseInt(sampleRateString);
			checkAudioFormat();
		} catch (NumberFormatException e) {
			// The parser's message is appended directly after the fixed text, with no separator.
			message = "Sample Rate must be numeric." + e.getMessage();
		}
	}
	
	putNotification(sampleRateField, message);
}

	private void evaluateSampleSize() {
		String sampleSizeString = sampleSizeField.getText();
		
		String message = null;
		
		// Unlike the sample rate check, the text is not trimmed here, so "  " reaches parseInt and
		// is reported as non-numeric.
		if (sampleSizeString == null || sampleSizeString.isEmpty()) {
			message = "Sample Size has no value.";
		} else {
			try {
				Integer.parseInt(sampleSizeString);
				checkAudioFormat();
			} catch (NumberFormatException e) {
				message = "Sample Size must be numeric." + e.getMessage();
			}
		}
		
		putNotification(sampleSizeField, message);
		
	}
}
