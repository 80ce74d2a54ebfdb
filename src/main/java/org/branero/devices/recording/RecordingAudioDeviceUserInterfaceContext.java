/*
 * Builds the recording device's two user interfaces for the device handed in by the base context:
 * a Swing component and a command-line interface.
 */
package org.branero.devices.recording;

import java.awt.Component;

import org.branero.model.AbstractUserInterfaceContext;
import org.branero.model.CommandLineUserInterface;

public class RecordingAudioDeviceUserInterfaceContext extends AbstractUserInterfaceContext<RecordingAudioDevice> {
    
    private static final long serialVersionUID = 1L;

    @Override
    protected Component createComponent(RecordingAudioDevice device) {
        return new RecordingAudioDeviceComponent(device);
    }

    @Override
    protected CommandLineUserInterface createCommandLineUserInterface(RecordingAudioDevice device) {
        return new RecordingCommandLineUserInterface(device);
    }

}
