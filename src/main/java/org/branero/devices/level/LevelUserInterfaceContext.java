/*
 * Builds the Swing panel for the stand-alone level device: a peak meter fed by a listener
 * registered with the device, followed by the device's value editors, which start hidden and are
 * toggled together by clicking the meter.
 */
package org.branero.devices.level;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;

import org.branero.model.AbstractUserInterfaceContext;
import org.branero.model.AudioDeviceValue;
import org.branero.ui.PeakProgrammeMeterLevelListener;
import org.branero.ui.gui.AudioDeviceValueComponent;

@Deprecated
public class LevelUserInterfaceContext extends AbstractUserInterfaceContext {

    private static final long serialVersionUID = 1L;
    
    private LevelAudioDevice audioDevice;

    LevelUserInterfaceContext() {
	super();
    }

    /**
     * Package-private, so only code in this package, such as the level device, creates it with a
     * device attached.
     */
    LevelUserInterfaceContext(LevelAudioDevice audioDevice) {
	this.audioDevice  = audioDevice;
    }

    @Override
    public Component createComponent() {
	Box ret = Box.createVerticalBox();

	
	PeakProgrammeMeterComponent comp = new PeakProgrammeMeterComponent(15, 3);
	ret.add(comp);
	
	PeakProgrammeMeterLevelListener listener = new PeakProgrammeMeterLevelListener(comp);
	// Registered on the device rather than on a reader, so the meter keeps receiving events after
	// the device creates a new reader.
	audioDevice.addLevelMeterListener(listener);

	for (AudioDeviceValue acv : audioDevice.getAudioDeviceValues()) {

	    final AudioDeviceValueComponent audioDeviceValueComponent = new AudioDeviceValueComponent(acv);

	    ret.add(audioDeviceValueComponent);

	    audioDeviceValueComponent.setVisible(false);

	    comp.addMouseListener(new MouseAdapter() {

		@Override
		public void mouseClicked(MouseEvent e) {
		    audioDeviceValueComponent.setVisible(!audioDeviceValueComponent.isVisible());
		}

	    });
	}
	
	return ret;
    }

}
