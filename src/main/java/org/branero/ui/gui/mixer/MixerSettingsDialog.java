/*
 * Lets the user edit the AudioMixer singleton's settings in a form and saves them only when the
 * apply button is pressed. The constructor runs init, which first asks the user to confirm that no
 * mixer is in use. It then builds the components, loads the current values, attaches listeners and
 * lays out the panel, in that order. While the form is open, listeners validate the number fields
 * and test the chosen playback and capture mixers, posting any problem through putNotification on
 * the affected component. On apply, every value is written back to the AudioMixer instance and
 * then store() is called.
 */
package org.branero.ui.gui.mixer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.branero.io.AudioIOException;
import org.branero.model.AudioMixer;
import org.branero.model.HardwareMixer;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;
import org.branero.ui.gui.LightEmittingDiodeCheckBox;
import org.branero.ui.gui.NotificationDialog;

/**
 * Soundcard- and Mixer-Settings Dialog.<p/>
 * 
 * A Mixer-Line can not be tested if it is in use by any playback or capture
 * process.
 */
public class MixerSettingsDialog extends NotificationDialog {

	/**
	 * Content panel passed to Dialog.isButtonPressed; initComponents makes it non-opaque.
	 */
	private JPanel mainPanel;

	private JLabel systemLatencyLabel;

	private JTextField systemLatencyField;

	private JLabel linePreinitializationLabel;

	private JCheckBox linePreinitializationCheckBox;

	private JLabel automaticMixerDetectionLabel;

	private JCheckBox automaticMixerDetectionCheckBox;

	private JLabel selectedPlaybackMixerLabel;

	/**
	 * Disabled while automatic detection is selected, and then shows the detected playback mixer
	 * instead of the user's own choice.
	 */
	private JComboBox<HardwareMixer> selectedPlaybackMixerComboBox;

	private JLabel selectedCaptureMixerLabel;

	private JComboBox<HardwareMixer> selectedCaptureMixerComboBox;

	private JLabel playbackBufferSizeLabel;

	private JTextField playbackBufferSizeField;

	private JLabel captureBufferSizeLabel;

	private JTextField captureBufferSizeField;

	public MixerSettingsDialog(Object caller) {
		super(caller);

		init();
	}

	/**
	 * Runs the whole dialog flow from the constructor and returns early, saving nothing, if the
	 * user cancels either the in-use warning or the settings dialog.
	 */
	protected void init() {

		// no playback or capture may be running

		if (!Dialog.okCancel(caller, "Mixer Settings Notification",
				"Please assert that there is no mixer in use by any playback or capture process!")) {

			return;
		}

		// Listeners are registered only after initValues, so filling the fields and combo boxes
		// with stored values posts no validation notices and starts no mixer test.
		initComponents();
		initValues();

		registerListeners();

		// Needs every component from initComponents, and the notificationLabel, to exist already.
		createLayout();

		if (!Dialog.isButtonPressed(caller, "Audio Mixer Settings", mainPanel, applyButton)) {
			return;
		}

		// save changed settings

		AudioMixer mixer = AudioMixer.getInstance();

		// With automatic detection on, the combo box selections are not saved, because the boxes
		// then hold the detected mixers.
		boolean autoDetection = automaticMixerDetectionCheckBox.isSelected();
		mixer.setAutomaticMixerDetection(autoDetection);

		mixer.setLinePreinitialization(linePreinitializationCheckBox.isSelected());
		// Each field's text is trimmed before parsing, so surrounding spaces are accepted;
		// non-integral text makes Integer.parseInt throw NumberFormatException at this point.
		mixer.setSystemLatencyInFrames(Integer.parseInt(systemLatencyField.getText().trim()));
		mixer.setPlaybackBufferSizeInSamples(Integer.parseInt(playbackBufferSizeField.getText().trim()));
		mixer.setCaptureBufferSizeInSamples(Integer.parseInt(captureBufferSizeField.getText().trim()));
		if (!autoDetection) {
			mixer.setSelectedPlaybackMixer((HardwareMixer) selectedPlaybackMixerComboBox.getSelectedItem());
			mixer.setSelectedCaptureMixer((HardwareMixer) selectedCaptureMixerComboBox.getSelectedItem());
		}

		// Called after all setters so the stored state includes every edited value.
		mixer.store();
	}

	private void initComponents() {

		mainPanel = new JPanel();
		mainPanel.setOpaque(false);

		// applyButton is inherited; it is the button init passes to Dialog.isButtonPressed.
		applyButton = new JButton("Apply Changes");

		systemLatencyLabel = new JLabel("General System Latency (Frames):");
		systemLatencyField = new JTextField(4);

		linePreinitializationLabel = new JLabel("Initialize Audio Lines On Startup:");
		linePreinitializationCheckBox = new LightEmittingDiodeCheckBox();

		automaticMixerDetectionLabel = new JLabel("Automatic Mixer Detection:");
		automaticMixerDetectionCheckBox = new LightEmittingDiodeCheckBox();

		selectedPlaybackMixerLabel = new JLabel("Playback Mixer:");
		// Each combo box lists the mixers AudioMixer reports as available for its own direction.
		selectedPlaybackMixerComboBox = CommonComponentFactory.createComboBox(AudioMixer.getAvailablePlaybackMixers());
		selectedCaptureMixerLabel = new JLabel("Recording Mixer:");
		selectedCaptureMixerComboBox = CommonComponentFactory.createComboBox(AudioMixer.getAvailableCaptureMixers());

		playbackBufferSizeLabel = new JLabel("Playback Buffer Size (Samples):");
		playbackBufferSizeField = new JTextField(5);
		// The name is inserted into BufferSizeValidator's messages, e.g. "The Playback Buffer Size
		// must be a value greater than one...".
		playbackBufferSizeField.setName("Playback Buffer Size");

		captureBufferSizeLabel = new JLabel("Recording Buffer Size (Samples):");
		captureBufferSizeField = new JTextField(5);
		captureBufferSizeField.setName("Capture Buffer Size");
	}

	private void initValues() {

		AudioMixer mixer = AudioMixer.getInstance();

		systemLatencyField.setText(String.valueOf(mixer.getSystemLatencyInFrames()));
		linePreinitializationCheckBox.setSelected(mixer.isLinePreinitialization());

		boolean automaticMixerDetection = mixer.isAutomaticMixerDetection();
		automaticMixerDetectionCheckBox.setSelected(automaticMixerDetection);

		// Automatic mode shows the detected mixers; manual mode shows the stored selections, and a
		// null selection leaves the combo box's current item untouched.
		if (automaticMixerDetection) {
			selectedPlaybackMixerComboBox.setSelectedItem(mixer.getDetectedPlaybackMixer());
			selectedCaptureMixerComboBox.setSelectedItem(mixer.getDetectedCaptureMixer());
		} else {
			try {
				HardwareMixer selectedPlaybackMixer = mixer.getSelectedPlaybackMixer();
				if (selectedPlaybackMixer != null)
					selectedPlaybackMixerComboBox.setSelectedItem(selectedPlaybackMixer);

				HardwareMixer selectedCaptureMixer = mixer.getSelectedCaptureMixer();
				if (selectedCaptureMixer != null)
					selectedCaptureMixerComboBox.setSelectedItem(selectedCaptureMixer);

			} catch (AudioIOException ex) {
				// A lookup failure is shown to the user and the combo boxes keep their current
				// items; the buffer sizes below still load.
				Dialog.message(this, "Hardware Mixer Selection Error", ex);
			}
		}

		// Enabled state follows the checkbox just set, so the boxes can be changed only in manual
		// mode.
		selectedPlaybackMixerComboBox.setEnabled(!automaticMixerDetectionCheckBox.isSelected());
		selectedCaptureMixerComboBox.setEnabled(!automaticMixerDetectionCheckBox.isSelected());

		playbackBufferSizeField.setText(String.valueOf(mixer.getPlaybackBufferSizeInSamples()));
		captureBufferSizeField.setText(String.valueOf(mixer.getCaptureBufferSizeInSamples()));
	}

	private void registerListeners() {

		// Re-validates the latency text on every insert, removal or attribute change.
		systemLatencyField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				checkSystemLatencyValue();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				checkSystemLatencyValue();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				checkSystemLatencyValue();
			}

			private void checkSystemLatencyValue() {

				// Clears the field's earlier notice first, so a now-valid value leaves no stale
				// message.
				putNotification(systemLatencyField, null);

				try {
					String text = systemLatencyField.getText();
					Integer.parseInt(text.trim());

				} catch (NumberFormatException e) {
					putNotification(systemLatencyField, systemLatencyLabel.getText()
							+ " must have a numeric (integral) value: " + e.getMessage());
				}
			}
		});

		// One handler shared by both combo boxes, so changing either one retests the pair; its
		// result is always posted on the playback combo box, where it is also cleared.
		final ActionListener mixerTestAction = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// In automatic mode no manual pair is tested and any earlier test notice is
				// removed.
				if (automaticMixerDetectionCheckBox.isSelected()) {
					putNotification(selectedPlaybackMixerComboBox, null);
					return;
				}

				HardwareMixer selectedPlaybackMixer = (HardwareMixer) selectedPlaybackMixerComboBox.getSelectedItem();
				HardwareMixer selectedCaptureMixer = (HardwareMixer) selectedCaptureMixerComboBox.getSelectedItem();
				// A missing selection on either side is reported instead of being passed to
				// testMixerCombination.
				if ((selectedPlaybackMixer == null) || (selectedCaptureMixer == null)) {
					putNotification(
							selectedPlaybackMixerComboBox,
							"The Mixer Lines can not be tested. Please ensure, that they are not in use by any other process!");
				} else {
					// A null notice clears the message when the pair passes the duplex test.
					boolean compatible = AudioMixer.testMixerCombination(selectedPlaybackMixer, selectedCaptureMixer);

					putNotification(
							selectedPlaybackMixerComboBox,
							compatible ? null
									: "The selected mixers can not be run in duplex mode or one of these mixers is already in use by any other process.");
				}
			}
		};

		selectedPlaybackMixerComboBox.addActionListener(mixerTestAction);
		selectedCaptureMixerComboBox.addActionListener(mixerTestAction);

		// Toggling automatic detection switches the combo boxes between detected and stored
		// mixers, and enables them only for a manual choice.
		automaticMixerDetectionCheckBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {

				boolean autoSelected = automaticMixerDetectionCheckBox.isSelected();
				if (autoSelected) {
					putNotification(selectedPlaybackMixerComboBox, null);
				}

				selectedPlaybackMixerComboBox.setEnabled(!autoSelected);
				selectedCaptureMixerComboBox.setEnabled(!autoSelected);

				// update value in UI
				AudioMixer mixer = AudioMixer.getInstance();
				if (autoSelected) {
					try {
						// Detection runs again on every switch to automatic mode; if it fails, the
						// error is shown and the combo boxes still get whatever detected mixers
						// the instance then returns.
						mixer.detectMixers();
					} catch (AudioIOException ex) {
						Dialog.message(MixerSettingsDialog.this, "Mixer Auto Detection", ex);
					}
					selectedPlaybackMixerComboBox.setSelectedItem(mixer.getDetectedPlaybackMixer());
					selectedCaptureMixerComboBox.setSelectedItem(mixer.getDetectedCaptureMixer());
				} else {
					try {
						// JComboBox.setSelectedItem notifies action listeners, so restoring the
						// stored mixers in manual mode also runs mixerTestAction on the pair.
						HardwareMixer selectedPlaybackMixer = mixer.getSelectedPlaybackMixer();
						if (selectedPlaybackMixer != null)
							selectedPlaybackMixerComboBox.setSelectedItem(selectedPlaybackMixer);

						HardwareMixer selectedCaptureMixer = mixer.getSelectedCaptureMixer();
						if (selectedCaptureMixer != null)
							selectedCaptureMixerComboBox.setSelectedItem(selectedCaptureMixer);

					} catch (AudioIOException ex) {
						Dialog.message(MixerSettingsDialog.this, "Hardware Mixer Selection Error", ex);
					}
				}
			}
		});

		playbackBufferSizeField.getDocument().addDocumentListener(new BufferSizeValidator(playbackBufferSizeField));

		captureBufferSizeField.getDocument().addDocumentListener(new BufferSizeValidator(captureBufferSizeField));
	}

	/**
	 * Validates one buffer-size field as an integer from 2 to 2^17 (131072) that should be a power
	 * of two; each instance is bound to one field and reports through putNotification on it.
	 */
	private class BufferSizeValidator implements DocumentListener {

		JTextField field;

		BufferSizeValidator(JTextField field) {
			this.field = field;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			checkBufferSize();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			checkBufferSize();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			checkBufferSize();
		}

		private void checkBufferSize() {

			putNotification(field, null);

			try {
				String text = field.getText();
				int intValue = Integer.parseInt(text.trim());
				// Nearest power-of-two exponent: 1000 gives log2 of about 9.97, rounded to 10, and
				// 2^10 = 1024 differs from 1000, so the power-of-two notice is posted; 1024 gives
				// exactly 10 and no notice. Zero or negative input gives a meaningless exponent,
				// but the intValue < 2 branch is checked first.
				int valueExponent = (int) Math.round(Math.log(intValue) / Math.log(2));

				if (intValue < 2) {
					putNotification(field, "The " + field.getName()
							+ " must be a value greater than one and should be a power of two.");

				} else if (intValue > Math.pow(2, 17)) {
					// Reached only for values above 131072; 2^17 itself passes this check.
					putNotification(field, "The " + field.getName() + " should be a value lower than 2^17 ("
							+ (int) Math.pow(2, 17) + ").");

				} else if (Math.pow(2, valueExponent) != intValue) {
					// Reached for values in range that differ from 2 raised to the rounded
					// exponent.
					putNotification(field, "The " + field.getName()
							+ " should be a power of two (a value of 1024 or 2048 is recommended).");
				}

			} catch (NumberFormatException e) {
				// Non-numeric text, an empty field or a value outside the int range ends up here.
				putNotification(field, "The " + field.getName()
						+ " must be a numeric (integral) value greater than one and should be a power of two.");
			}
		}
	}

	private void createLayout() {

		// Two columns, labels on the left and their controls on the right, below a notification
		// label spanning the width; vertically each label shares a baseline row with its control,
		// and a 20-pixel gap closes the panel.
		GroupLayout layout = new GroupLayout(mainPanel);
		mainPanel.setLayout(layout);

		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);

		layout.setHorizontalGroup(layout.createParallelGroup().addComponent(notificationLabel)
				.addGroup(layout.createSequentialGroup()

						.addGroup(layout.createParallelGroup().addComponent(automaticMixerDetectionLabel)
								.addComponent(linePreinitializationLabel).addComponent(selectedPlaybackMixerLabel)
								.addComponent(selectedCaptureMixerLabel).addComponent(systemLatencyLabel)
								.addComponent(playbackBufferSizeLabel).addComponent(captureBufferSizeLabel))

						.addGroup(layout.createParallelGroup().addComponent(automaticMixerDetectionCheckBox)
								.addComponent(linePreinitializationCheckBox).addComponent(selectedPlaybackMixerComboBox)
								.addComponent(selectedCaptureMixerComboBox).addComponent(systemLatencyField)
								.addComponent(playbackBufferSizeField).addComponent(captureBufferSizeField))));

		layout.setVerticalGroup(layout
				.createSequentialGroup()
				.addComponent(notificationLabel)
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(automaticMixerDetectionLabel).addComponent(automaticMixerDetectionCheckBox))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(linePreinitializationLabel).addComponent(linePreinitializationCheckBox))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(selectedPlaybackMixerLabel).addComponent(selectedPlaybackMixerComboBox))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(selectedCaptureMixerLabel).addComponent(selectedCaptureMixerComboBox))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(systemLatencyLabel)
								.addComponent(systemLatencyField))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(playbackBufferSizeLabel)
								.addComponent(playbackBufferSizeField))
				.addGroup(
						layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(captureBufferSizeLabel)
								.addComponent(captureBufferSizeField)).addGap(20));

	}

	/**
	 * Standalone launch: applies the GUI settings to the UI manager, runs the dialog's full
	 * confirm, edit and save flow with a plain Object as caller, then ends the JVM.
	 */
	public static void main(String[] args) {
		GuiSettings.getInstance().initializeUIManager();

		new MixerSettingsDialog(new Object());

		System.exit(0);
	}
}
