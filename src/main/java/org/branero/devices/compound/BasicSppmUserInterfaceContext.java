/*
 * Builds the panel for the combined device: the base controls and a peak meter component side by
 * side, with that component registered as a visualizer of the device's meter.
 */
package org.branero.devices.compound;

import java.awt.Component;

import javax.swing.Box;

import org.branero.devices.basic.BasicAudioDevice;
import org.branero.devices.basic.BasicAudioDeviceUserInterfaceContext;
import org.branero.devices.level.PeakProgrammeMeterComponent;
import org.branero.model.CommandLineUserInterface;

public class BasicSppmUserInterfaceContext extends BasicAudioDeviceUserInterfaceContext {
    private static final long serialVersionUID = 1L;

    public BasicSppmUserInterfaceContext() {
    }

    @Override
    public Component createComponent(BasicAudioDevice audioDevice) {
        Box ret = Box.createHorizontalBox();

        ret.add(super.createComponent(audioDevice));

        PeakProgrammeMeterComponent ppmComponent = new PeakProgrammeMeterComponent(8, 1);
        // The meter is added after the base component, so it sits to its right; the cast below
        // requires audioDevice to be a BasicSppmAudioDevice, and any other device type throws
        // ClassCastException.
        ret.add(ppmComponent);

        ((BasicSppmAudioDevice)audioDevice).samplePeakProgrammeMeterAudioDevice.
            addPeakProgrammeMeterVisualizer(ppmComponent);

        return ret;
    }

    @Override
    protected CommandLineUserInterface createCommandLineUserInterface(BasicAudioDevice audioDevice) {
        return super.createCommandLineUserInterface(audioDevice);
    }
}
