/*
 * Supplies the two views of an FFT analyzer device: a graphical spectrum component and a generic
 * command-line interface, both built for the device passed in.
 */
package org.branero.devices.frequency;

import java.awt.Component;

import org.branero.model.AbstractUserInterfaceContext;
import org.branero.model.CommandLineUserInterface;
import org.branero.ui.GenericCommandLineUserInterface;

/**
 * FftAnalyzerUserInterfaceContext manages the UI for an {@link FftAnalyzerAudioDevice}.
 */
public class FftAnalyzerUserInterfaceContext extends AbstractUserInterfaceContext<FftAnalyzerAudioDevice> {

	// **************************************
	// CONSTANTS
	
	private static final long serialVersionUID = 1L;
	
	// **************************************
	// CONSTRUCTOR
	
	public FftAnalyzerUserInterfaceContext() {
		// nothing to do here
	}
	
	// **************************************
	// METHODS
	
	@Override
	protected Component createComponent(final FftAnalyzerAudioDevice device) {
		// Each call builds a new component, and that component registers its own listener on the
		// device.
		return new FftAnalyzerComponent(device);
	}

	@Override
	protected CommandLineUserInterface createCommandLineUserInterface(final FftAnalyzerAudioDevice device) {
		// The command-line view is the generic one, built directly from the device.
		return new GenericCommandLineUserInterface(device);
	}
}
