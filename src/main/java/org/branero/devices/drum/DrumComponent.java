package org.branero.devices.drum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;

import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GenericAudioDeviceComponent;

/**
 * DrumAudioDevice EditorComponent: a button choosing the schema file and a rhythm combobox above
 * the BPM and Repeat controls.
 */
public class DrumComponent extends GenericAudioDeviceComponent {
	private static final long serialVersionUID = 1L;
	private final DrumAudioDevice audioDevice;
	private final JButton schemaButton = new JButton();
	private final JComboBox<String> rhythmCombo = CommonComponentFactory.createComboBox();
	/** True while the combobox is refilled from the device, so no rhythm is written back. */
	private boolean updating;

	public DrumComponent(DrumAudioDevice audioDevice) {
		super(audioDevice);
		this.audioDevice = audioDevice;
		init();
	}

	private void init() {
		schemaButton.setAlignmentX(0.5F);
		schemaButton.setToolTipText("Choose the drum schema file (text or .h2song)");
		schemaButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chooseDrumSchemaFile();
			}
		});
		rhythmCombo.setAlignmentX(0.5F);
		rhythmCombo.setToolTipText("Rhythm");
		rhythmCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object rhythm = rhythmCombo.getSelectedItem();
				if (!updating && rhythm != null) {
					audioDevice.setDrumRhythm((String) rhythm);
				}
			}
		});
		// Follows changes made elsewhere, such as the command line or a synchronized peer.
		audioDevice.addDrumAudioDeviceListener(new DrumAudioDeviceListener() {
			@Override
			public void drumSchemaFileNameChanged(String newDrumSchemaName) {
				update();
			}

			@Override
			public void drumRhythmNameChanged(String newDrumRhythmName) {
				update();
			}
		});
		update();
		add(schemaButton, 0);
		add(rhythmCombo, 1);
	}

	private void update() {
		String drumSchemaFileName = audioDevice.getDrumSchemaFileName();
		schemaButton.setText(drumSchemaFileName == null ? "Schema..." : new File(drumSchemaFileName).getName());
		updating = true;
		try {
			rhythmCombo.setModel(new DefaultComboBoxModel<String>(new Vector<String>(audioDevice.getDrumRhythmNames())));
			rhythmCombo.setSelectedItem(audioDevice.getDrumRhythmName());
		} finally {
			updating = false;
		}
	}

	/**
	 * Starts in the folder of the current schema, else in the project folder. A schema that
	 * cannot be loaded is reported in a dialog and changes nothing.
	 */
	private void chooseDrumSchemaFile() {
		String drumSchemaFileName = audioDevice.getDrumSchemaFileName();
		// A null path (an unsaved project) opens the home folder.
		String start = drumSchemaFileName != null
				? audioDevice.getAudioProject().getRelativeFile(drumSchemaFileName).getPath()
				: audioDevice.getAudioProject().getProjectPath();
		JFileChooser jfc = new JFileChooser(start);
		if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				audioDevice.setDrumSchemaFile(jfc.getSelectedFile());
			} catch (Exception e) {
				Dialog.message(this, "Error while loading drum schema", e);
			}
		}
	}
}
