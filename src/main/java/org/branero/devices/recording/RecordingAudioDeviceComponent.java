/*
 * Builds the Swing panel for a recording device, stacked top to bottom as a toolbar of image
 * buttons, an info box for the active sequence, and a sequence combo box. Button handlers only
 * call methods on the device. The device's listener callbacks then update button visibility,
 * labels, the frame offset field and tooltips, so the panel shows device state rather than
 * changing itself on click. Each listener is registered during construction, and several are also
 * called once by hand to fill in the initial state. The frame offset field also follows the audio
 * project's frame position through a project change listener.
 */
package org.branero.devices.recording;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.branero.devices.recording.RecordingAudioDeviceSequenceComboboxModel.FileComboboxItem;
import org.branero.model.AudioChannels;
import org.branero.model.AudioProjectAdapter;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.ImageButtonComponent;

public class RecordingAudioDeviceComponent extends Box {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every handler and listener below. All reads and writes of recording state go
	 * through it.
	 */
	private final RecordingAudioDevice device;
	
	/**
	 * Both formatters use the default locale and render the active sequence's latest timestamp as
	 * separate date and time lines.
	 */
	private final DateFormat df = DateFormat.getDateInstance();
	private final DateFormat tf = DateFormat.getTimeInstance();
		
	public RecordingAudioDeviceComponent(RecordingAudioDevice device) {
		super(BoxLayout.Y_AXIS);
		
		this.device = device;
		
		init();
	}

	/**
	 * Adding order fixes the vertical order in the Y_AXIS box: toolbar first, then the info box,
	 * then the combo box.
	 */
	private void init() {
		add(createToolbar());
		add(createSequenceInfoBox());
		add(createSequenceCombobox());
	}

	private Box createToolbar() {
		Box toolbarBox = Box.createHorizontalBox();
		// Leading glue takes up the spare width, so the buttons sit at the right edge. They appear
		// left to right in the order of the calls below.
		toolbarBox.add(Box.createHorizontalGlue());
		
		createDisplaySequenceDialogButton(toolbarBox);
		createSequenceCreationPolicyButtons(toolbarBox);
		createDeleteUnusedSequencesButton(toolbarBox);
		createDeleteSequenceButton(toolbarBox);
		createAddSequenceButton(toolbarBox);
		createRemoveSequenceButton(toolbarBox);
		createChannelButtons(toolbarBox);
		
		return toolbarBox;
	}

	private void createDisplaySequenceDialogButton(Box toolbarBox) {
		final ImageButtonComponent displaySequenceDialogButton = new ImageButtonComponent("org/branero/devices/recording/sequence-table-item.png");
		displaySequenceDialogButton.setToolTipText("Display Audio File Table");
		displaySequenceDialogButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		displaySequenceDialogButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				FileSequenceDialog.getInstance(device.getAudioProject()).setVisible(true);
			}
		});
		toolbarBox.add(displaySequenceDialogButton);
	}

	/**
	 * Mono and stereo share one toolbar slot, with exactly one of the two visible. Clicking the
	 * visible one toggles the device's channel mode.
	 */
	private void createChannelButtons(Box toolbarBox) {
		final ImageButtonComponent monoButton = new ImageButtonComponent("org/branero/ui/gui/mono-item.png");
		monoButton.setToolTipText("New files will be recorded in Mono");
		monoButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		
		final ImageButtonComponent stereoButton = new ImageButtonComponent("org/branero/ui/gui/stereo-item.png");
		stereoButton.setToolTipText("New files will be recorded in Stereo");
		stereoButton.setReleasedBorder(BorderFactory.createEmptyBorder());

		// Swaps visibility whenever the device reports a new channel mode, including the change
		// that a click below triggers.
		device.addRecordingAudioDeviceListener(new RecordingAudioDeviceAdapter() {
			@Override
			public void audioChannelsChanged(AudioChannels oldAudioChannels,
					AudioChannels newAudioChannels) {
				monoButton.setVisible(newAudioChannels == AudioChannels.Mono);
				stereoButton.setVisible(newAudioChannels == AudioChannels.Stereo);
			}
		});
		
		MouseListener channelsMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Both buttons share this handler. It flips whatever mode the device holds, so the
				// result does not depend on which button was clicked.
				device.setAudioChannels(device.getAudioChannels().getToggle());
			}
		};
		
		monoButton.addMouseListener(channelsMouseListener);
		stereoButton.addMouseListener(channelsMouseListener);
		
		toolbarBox.add(monoButton);
		toolbarBox.add(stereoButton);
		
		// Sets the starting visibility from the current mode. The listener above only handles
		// later changes.
		AudioChannels audioChannels = device.getAudioChannels();
		monoButton.setVisible(audioChannels == AudioChannels.Mono);
		stereoButton.setVisible(audioChannels == AudioChannels.Stereo);
	}

	private void createAddSequenceButton(Box toolbarBox) {
		ImageButtonComponent addButton = new ImageButtonComponent("org/branero/devices/recording/add-file-item.png");
		addButton.setToolTipText("Add Audio File");
		addButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		addButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// The chooser opens in the folder used last time, or in the project path if no
				// file has been added yet.
				String path = device.getProjectProperties().getLastAddedAudioFilePath();
				if (path == null) {
					path = device.getAudioProject().getProjectPath();
				}
				
				JFileChooser jfc = new JFileChooser(new File(path));
				jfc.setFileFilter(new FileFilter() {
					
					@Override
					public boolean accept(File f) {
						// Directories must pass the filter, or the user could not navigate into
						// them.
						if (f.isDirectory()) {
							return true;
						}
						
						// Filter out all files that are already in sequences
						Collection<AudioFileSequence> audioFileSequences = device.getAudioFileSequences();
						// Compares absolute paths against every file in every sequence. This runs
						// for each entry the chooser lists, so its cost grows with the total
						// number of files held by the device.
						for (AudioFileSequence audioFileSequence : audioFileSequences) {
							Collection<AudioFile> audioFiles = audioFileSequence.getAudioFiles();
							for (AudioFile audioFile : audioFiles) {
								if (audioFile.getFile().getAbsolutePath().equals(f.getAbsolutePath())) {
									return false;
								}
							}
						}
						
						// Other than that only take .raw files
						return f.isFile() && f.getName().endsWith(".raw");
					}
					
					@Override
					public String getDescription() {
						return "*.raw";
					}
				});
				// A null parent centres the dialog on the screen instead of on this panel.
				int status = jfc.showOpenDialog(null);
				if (status == JFileChooser.APPROVE_OPTION) {
					File file = jfc.getSelectedFile();
					// The added file's sequence is returned and immediately made active, so the
					// info box and combo box switch to it.
					AudioFileSequence sequence = device.addAudioFile(file);
					device.setActiveAudioFileSequence(sequence);
					
					// Remember the folder so that next time we open this dialog we start here
					device.getProjectProperties().setLastAddedAudioFilePath(file.getParentFile().getAbsolutePath());
				}
			}
		});
		toolbarBox.add(addButton);
	}

	private void createRemoveSequenceButton(Box toolbarBox) {
		ImageButtonComponent removeButton = new ImageButtonComponent("org/branero/devices/recording/remove-file-item.png");
		removeButton.setToolTipText("Remove Audio File from Recording Device without deleting the file on disk");
		removeButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		removeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Does nothing when no sequence is active.
				AudioFileSequence activeAudioFileSequence = device.getActiveAudioFileSequence();
				if (activeAudioFileSequence != null) {
					// Detaching only removes the sequence from the device, unlike the delete
					// button, which calls deleteAudioFileSequence.
					device.detachAudioFileSequence(activeAudioFileSequence);
					// Moves the selection on, so the detached sequence does not stay active.
					device.setNextAudioFileSequenceActive();
				}
			}
		});
		toolbarBox.add(removeButton);
	}

	/**
	 * Two buttons share one slot here, as with the channel buttons. The visible one shows the
	 * current policy, and a click toggles it through the device.
	 */
	private void createSequenceCreationPolicyButtons(Box toolbarBox) {
		final ImageButtonComponent singleFileButton = new ImageButtonComponent("org/branero/devices/recording/file-item.png");
		singleFileButton.setToolTipText("Create files in new sequences");
		singleFileButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		
		final ImageButtonComponent sameSequenceButton = new ImageButtonComponent("org/branero/devices/recording/sequence-item.png");
		sameSequenceButton.setToolTipText("Create files within the same sequence");
		sameSequenceButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		
		device.addRecordingAudioDeviceListener(new RecordingAudioDeviceAdapter() {
			@Override
			public void audioFileSequenceCreationPolicyChanged(
					AudioFileSequenceCreationPolicy oldPolicy,
					AudioFileSequenceCreationPolicy newPolicy) {
				singleFileButton.setVisible(newPolicy == AudioFileSequenceCreationPolicy.NewAudioFileSequence);
				sameSequenceButton.setVisible(newPolicy == AudioFileSequenceCreationPolicy.SameAudioFileSequence);
			}
		});
		
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				device.setSequenceCreationPolicy(device.getSequenceCreationPolicy().getToggle());
			}
		};
		
		singleFileButton.addMouseListener(mouseListener);
		sameSequenceButton.addMouseListener(mouseListener);
		
		toolbarBox.add(singleFileButton);
		toolbarBox.add(sameSequenceButton);
		
		// Sets the starting visibility. The policy listener above only handles later changes.
		singleFileButton.setVisible(device.getSequenceCreationPolicy() == AudioFileSequenceCreationPolicy.NewAudioFileSequence);
		sameSequenceButton.setVisible(device.getSequenceCreationPolicy() == AudioFileSequenceCreationPolicy.SameAudioFileSequence);
	}

	private void createDeleteSequenceButton(Box toolbarBox) {
		ImageButtonComponent deleteButton = new ImageButtonComponent("org/branero/devices/recording/trash-item.png");
		deleteButton.setToolTipText("Delete sequence");
		deleteButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		deleteButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				// Deletion runs only when a sequence is active and okCancel returns true. The
				// confirmation text embeds the sequence's toString.
				AudioFileSequence audioFileSequence = device.getActiveAudioFileSequence();
				if (audioFileSequence != null) {
					if (Dialog.okCancel(RecordingAudioDeviceComponent.this
							, "Delete Audio Data Sequence", "The Audio Data Sequence '" + audioFileSequence + "' will be removed and all audio files that are associated with this sequence will be deleted. Please ensure, that these "
							+ "audio files are not associated with any other tracks after deletion!")) {
						device.deleteAudioFileSequence(audioFileSequence);
						// Moves the selection on after the deleted sequence is gone.
						device.setNextAudioFileSequenceActive();
					}
				}
			}
		});
		toolbarBox.add(deleteButton);
	}

	private void createDeleteUnusedSequencesButton(Box toolbarBox) {
		ImageButtonComponent removeUnusedButton = new ImageButtonComponent("org/branero/devices/recording/rubber-item.png");
		removeUnusedButton.setToolTipText("Delete unused sequences");
		removeUnusedButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		removeUnusedButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// An empty result skips the dialog entirely. Otherwise the whole collection is
				// shown through its toString and deleted in a single device call.
				Collection<AudioFileSequence> unusedAudioFileSequences = device.getUnusedAudioFileSequences();
				if (!unusedAudioFileSequences.isEmpty()) {
					if (Dialog.okCancel(RecordingAudioDeviceComponent.this
							, "Remove Unused Audio Data Sequences", "The Audio Data Sequences '" + unusedAudioFileSequences + "' will be removed. All audio files that are associated with this sequence will be deleted.")) {
						device.deleteAudioFileSequences(unusedAudioFileSequences);
					}
				}
			}
		});
		toolbarBox.add(removeUnusedButton);
	}

	private JComboBox<FileComboboxItem> createSequenceCombobox() {
		// The model is registered as a device listener so that its contents follow sequence
		// events.
		RecordingAudioDeviceSequenceComboboxModel sequenceComboboxModel = new RecordingAudioDeviceSequenceComboboxModel(device);
		device.addRecordingAudioDeviceListener(sequenceComboboxModel);
		
		final JComboBox<FileComboboxItem> sequenceCombobox = CommonComponentFactory.createComboBox(sequenceComboboxModel);
		
		// Keeps the combo box tooltip in step with the active sequence after each event that can
		// change it: activation, update, add, remove or frame offset change.
		RecordingAudioDeviceListener listener = new RecordingAudioDeviceAdapter() {
			@Override
			public void audioFileSequenceActivated(AudioFileSequence sequence) {
				updateTooltip();
			}
			@Override
			public void audioFileSequenceUpdated(AudioFileSequence sequence) {
				updateTooltip();
			}
			@Override
			public void audioFileSequenceAdded(AudioFileSequence sequence) {
				updateTooltip();
			}
			@Override
			public void audioFileSequenceRemoved(AudioFileSequence sequence) {
				updateTooltip();
			}
			@Override
			public void audioFileFrameOffsetChanged(AudioFile audioFile,
					long newFrameOffset, long oldFrameOffset) {
				updateTooltip();
			}
			
			private void updateTooltip() {
				AudioFileSequence activeAudioFileSequence = device.getActiveAudioFileSequence();
				if (activeAudioFileSequence != null) {
					// getSymbol yields a char, so the channel symbols in the sequence's text are
					// shown as the letters M and S in the tooltip.
					sequenceCombobox.setToolTipText(activeAudioFileSequence.toString().replace(AudioChannels.Mono.getSymbol(), 'M').replace(AudioChannels.Stereo.getSymbol(), 'S'));
				} else {
					sequenceCombobox.setToolTipText(null);
				}
			}
		};
		device.addRecordingAudioDeviceListener(listener);
		// Sets the initial tooltip. The null argument is ignored, because updateTooltip reads the
		// active sequence from the device.
		listener.audioFileSequenceActivated(null);
		
		return sequenceCombobox;
	}

	/**
	 * Builds centred date, time and size labels above a row holding the frame offset field between
	 * decrement and increment buttons.
	 */
	private Component createSequenceInfoBox() {
		Box infoBox = Box.createVerticalBox();
		final JLabel dateLabel = new JLabel();
		dateLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		infoBox.add(dateLabel);
		final JLabel timeLabel = new JLabel();
		timeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		infoBox.add(timeLabel);
		final JLabel sizeLabel = new JLabel();
		sizeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		infoBox.add(sizeLabel);
		final JTextField frameOffsetField = createFrameOffsetField();

		RecordingAudioDeviceListener updateLabelListener = new RecordingAudioDeviceAdapter() {
			@Override
			public void audioFileSequenceActivated(AudioFileSequence sequence) {
				updateLabels();
			}

			@Override
			public void audioFileSequenceAdded(AudioFileSequence sequence) {
				updateLabels();
			}

			@Override
			public void audioFileSequenceUpdated(AudioFileSequence sequence) {
				updateLabels();
			}

			@Override
			public void audioFileSequenceRemoved(AudioFileSequence sequence) {
				updateLabels();
			}

			// A frame offset change only affects the offset field, so the labels are not
			// recomputed.
			@Override
			public void audioFileFrameOffsetChanged(AudioFile audioFile, long newFrameOffset, long oldFrameOffset) {
				updateFrameOffsetField(frameOffsetField);
			}
			
			private void updateLabels() {
				AudioFileSequence activeAudioFileSequence = device.getActiveAudioFileSequence();
				if (activeAudioFileSequence != null) {
					// Date takes epoch milliseconds, so the timestamp is read as milliseconds and
					// split into a date line and a time line.
					long timestamp = activeAudioFileSequence.getLatestTimestamp();
					Date date = new Date(timestamp);
					dateLabel.setText(df.format(date));
					timeLabel.setText(tf.format(date));
					long byteLength = activeAudioFileSequence.getByteLength();
					sizeLabel.setText(AudioFile.formatMegabytes(byteLength));
					
					updateFrameOffsetField(frameOffsetField);
				} else {
					// A single space keeps each line at one text row's height while no sequence is
					// active.
					dateLabel.setText(" ");
					timeLabel.setText(" ");
					sizeLabel.setText(" ");
					frameOffsetField.setText(" ");
				}
			}
		};
		device.addRecordingAudioDeviceListener(updateLabelListener);
		// Fills the labels once at startup. The null argument is ignored, because updateLabels
		// reads the device's active sequence.
		updateLabelListener.audioFileSequenceActivated(null);
		
		// Which file is audible depends on the project's frame position, so moving the playhead
		// must refresh the offset field.
		this.device.getAudioProject().addAudioProjectChangeListener(new AudioProjectAdapter() {
			public void audioProjectFramePositionChanged(long oldValue, long newValue) throws IOException {
				updateFrameOffsetField(frameOffsetField);
			}
		});
		
		ImageButtonComponent incrementFrameOffsetButton = new ImageButtonComponent("org/branero/devices/recording/arrowright-item.png");
		incrementFrameOffsetButton.setToolTipText("Increment The Audible File's Frame Offset By 10ms");
		incrementFrameOffsetButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		incrementFrameOffsetButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				device.incrementAudibleFileFrameOffset();
			}
		});
		
		ImageButtonComponent decrementFrameOffsetButton = new ImageButtonComponent("org/branero/devices/recording/arrowleft-item.png");
		decrementFrameOffsetButton.setToolTipText("Decrement The Audible File's Frame Offset By 10ms");
		decrementFrameOffsetButton.setReleasedBorder(BorderFactory.createEmptyBorder());
		decrementFrameOffsetButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				device.decrementAudibleFileFrameOffset();
			}
		});
		
		// Buttons flank the field: decrement on the left, increment on the right.
		Box frameOffsetBox = Box.createHorizontalBox();
		infoBox.add(frameOffsetBox);
		frameOffsetBox.add(decrementFrameOffsetButton);
		frameOffsetBox.add(frameOffsetField);
		frameOffsetBox.add(incrementFrameOffsetButton);
		
		return infoBox;
	}
	
	/**
	 * The field looks like a label and stays unfocusable until clicked. A click enables focus for
	 * editing. Pressing Enter applies a whole-number value to the device and makes the field
	 * unfocusable again.
	 */
	private JTextField createFrameOffsetField() {
		final JTextField field = new JTextField();
		field.setToolTipText("Frame Offset Of The Currently Audible File");
		field.setAlignmentX(Component.CENTER_ALIGNMENT);
		field.setHorizontalAlignment(JTextField.CENTER);
		Dimension dim = new Dimension(field.getPreferredSize());
		// An unlimited maximum width lets BoxLayout stretch the field across the row, while the
		// height stays at its preferred value.
		dim.width = Integer.MAX_VALUE;
		field.setMaximumSize(dim);
		field.setBorder(null);
		field.setOpaque(false);
		field.setFocusable(false);
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					String text = field.getText();
					if (text != null) {
						text = text.trim();
						if (!text.isEmpty()) {
							try {
								// "1200" becomes 1200 and goes to the device. "12ms" or "1.5"
								// throw NumberFormatException and show a message instead. A blank
								// entry is ignored.
								long frameOffset = Long.parseLong(text);
								device.setAudibleFileFrameOffset(frameOffset);
							} catch (NumberFormatException ex) {
								Dialog.message(RecordingAudioDeviceComponent.this, "Wrong Frame Offset Value", "The Value '" + text + "' is not a valid frame offset. Please use numbers only!");
							}
						}
					} 
					// Runs after every Enter, valid or not, returning the field to its label-like
					// state.
					field.setFocusable(false);
				}
			}
		});
		field.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Focus is enabled only on demand, so the field does not take keyboard focus while
				// the user tabs through the panel.
				field.setFocusable(true);
				field.grabFocus();
			}
		});
		
		return field;
	}
	
	/**
	 * Finds the file in the active sequence that is audible at the project's current frame and
	 * shows that file's frame offset. When no file is audible there, it shows a space. With no
	 * active sequence it leaves the field unchanged; updateLabels blanks it in that case.
	 */
	private void updateFrameOffsetField(JTextField frameOffsetField) {
		AudioFileSequence activeAudioFileSequence = device.getActiveAudioFileSequence();
		if (activeAudioFileSequence != null) {
			AudioFile audibleFileAtFrame = activeAudioFileSequence.getAudibleFileAtFrame(device.getAudioProject().getFramePosition());
			frameOffsetField.setText(audibleFileAtFrame == null ? " " :  String.valueOf(audibleFileAtFrame.getFrameOffset()));
		}
	}
}
