package org.branero.ui.gui;

import java.awt.Component;

import org.branero.model.AbstractUserInterfaceContext;
import org.branero.model.AudioDevice;
import org.branero.model.CommandLineUserInterface;
import org.branero.ui.GenericCommandLineUserInterface;

/**
 * User interface context creating generic components for any audio device.
 * Works for any audio device type by building generic components from the device's values.
 */
public class GenericUserInterfaceContext<D extends AudioDevice> extends AbstractUserInterfaceContext<D> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param audioDevice Audio device.
	 * @return New component that displays the data of the given audio device.
	 */
	@Override
	public Component createComponent(D audioDevice) {
		// Each call builds a new component, so components are never shared between containers.
		return new GenericAudioDeviceComponent(audioDevice);
	}

	@Override
	protected CommandLineUserInterface createCommandLineUserInterface(D audioDevice) {
		return new GenericCommandLineUserInterface(audioDevice);
	}
}
