/*
 * Adds a Solo LED check box to the generic device editor, wired both ways: a device listener keeps
 * the box in step with solo changes made anywhere, and clicking the box calls setSolo.
 */
package org.branero.devices.basic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import org.branero.ui.gui.GenericAudioDeviceComponent;
import org.branero.ui.gui.LightEmittingDiodeCheckBox;

/**
 * BasicAudioDevice EditorComponent.
 */
public class BasicAudioDeviceComponent extends GenericAudioDeviceComponent {
	private static final long serialVersionUID = 1L;
	private final BasicAudioDevice audioDevice;

	public BasicAudioDeviceComponent(BasicAudioDevice audioDevice) {
		super(audioDevice);
		this.audioDevice = audioDevice;
		init();
	}
	
	private void init() {
		// Devices without an associated track get no Solo box.
		if(audioDevice.findAssociatedAudioTrack() != null) {
			final JCheckBox check = new LightEmittingDiodeCheckBox("Solo", 
				audioDevice.isSolo(), 8, 8);
			check.setAlignmentX(0.5F);
			audioDevice.addBasicAudioDeviceListener(new BasicAudioDeviceListener() {
				@Override
				public void soloChanged(boolean oldSolo, boolean newSolo) {
					// Also fires when another device's solo resets or mutes this one, so the box
					// clears.
					check.setSelected(newSolo);
				}
			});
			check.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					audioDevice.setSolo(check.isSelected());
				}
			}); 
			add(check, 1);
		}
	}
}
