package org.branero.devices.drum;

import java.awt.Component;

import org.branero.model.AbstractUserInterfaceContext;
import org.branero.model.CommandLineUserInterface;

/**
 * Factory that gives a DrumAudioDevice a new graphical component and a new command-line interface
 * on each call, both bound to the given device.
 */
public class DrumUserInterfaceContext extends AbstractUserInterfaceContext<DrumAudioDevice> {

	private static final long serialVersionUID = 1L;


	@Override
	public Component createComponent(DrumAudioDevice device) {
		return new DrumComponent(device);
	}


	@Override
	protected CommandLineUserInterface createCommandLineUserInterface(DrumAudioDevice device) {
		return new DrumCommandLineUserInterface(device);
	}
}
