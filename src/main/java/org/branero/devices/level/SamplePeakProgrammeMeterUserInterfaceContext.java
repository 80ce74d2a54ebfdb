/*
 * Builds the two views for the device: a small graphical meter and the text interface. Both
 * register with the device as visualizers.
 */
package org.branero.devices.level;

import java.awt.Component;

import org.branero.model.AbstractUserInterfaceContext;
import org.branero.model.CommandLineUserInterface;

/**
 * The user interface context for {@link SamplePeakProgrammeMeterAudioDevice}.
 */
public class SamplePeakProgrammeMeterUserInterfaceContext extends AbstractUserInterfaceContext<SamplePeakProgrammeMeterAudioDevice> {

	private final static long serialVersionUID = 1;

	@Override
	protected Component createComponent(SamplePeakProgrammeMeterAudioDevice device) {
		// Uses 15 by 3 pixel LEDs, smaller than the 20 by 5 used by the standalone window.
		PeakProgrammeMeterComponent comp = new PeakProgrammeMeterComponent(15, 3);
		device.addPeakProgrammeMeterVisualizer(comp);
		return comp;
	}

	@Override
	protected CommandLineUserInterface createCommandLineUserInterface(SamplePeakProgrammeMeterAudioDevice device) {
		return new SamplePeakProgrammeMeterCommandLineUserInterface(device);
	}
}
