package org.branero.ui.gui;

import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;

import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceValue;

/**
 * Vertical box showing one component for each value of an audio device.
 * Transparent vertical box, so the parent's background shows through.
 */
public class GenericAudioDeviceComponent extends Box {
	private static final long serialVersionUID = 1L;

	private final AudioDevice audioDevice;

	public GenericAudioDeviceComponent(AudioDevice audioDevice) {
		super(BoxLayout.Y_AXIS);
		this.audioDevice = audioDevice;
		init();
	}

	private void init() {
		setOpaque(false);
		Collection<AudioDeviceValue> audioDeviceValues = audioDevice.getAudioDeviceValues();
		// Without values the box stays empty; components follow the collection's iteration order.
		if (audioDeviceValues != null) {
			for (AudioDeviceValue audioDeviceValue : audioDeviceValues) {
				add(new AudioDeviceValueComponent(audioDeviceValue));
			}
		}
	}
}
