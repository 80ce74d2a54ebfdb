/*
 * Builds a Swing panel for the compound device: a column of the basic values on the left and a
 * peak meter on the right. The meter is fed by a listener registered with the device's level part.
 * Each level value editor under the meter starts hidden and is shown or hidden by clicking the
 * meter.
 */
package org.branero.devices.compound;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;

import org.branero.devices.level.PeakProgrammeMeterComponent;
import org.branero.model.AbstractUserInterfaceContext;
import org.branero.model.AudioDeviceValue;
import org.branero.ui.PeakProgrammeMeterLevelListener;
import org.branero.ui.gui.AudioDeviceValueComponent;

@Deprecated
public class BasicLevelUserInterfaceContext extends AbstractUserInterfaceContext {

    private static final long serialVersionUID = 1L;
    
    private BasicLevelAudioDevice basicLevelAudioDevice;

    public BasicLevelUserInterfaceContext() {
	super();
    }
    
    public BasicLevelUserInterfaceContext(BasicLevelAudioDevice basicLevelAudioDevice) {
	this.basicLevelAudioDevice = basicLevelAudioDevice;
    }

    @Override
    public Component createComponent() {
	Box ret = Box.createHorizontalBox();
	
	Box audioDeviceValueBox = Box.createVerticalBox();
	// Copied into a list so the order can be reversed without touching the device's own
	// collection; the editors appear in reverse collection order.
	List<AudioDeviceValue> audioDeviceValues = new ArrayList<AudioDeviceValue>(basicLevelAudioDevice.getBasicAudioDeviceValues());
	Collections.reverse(audioDeviceValues);
	for (AudioDeviceValue audioDeviceValue : audioDeviceValues) {
	    audioDeviceValueBox.add(new AudioDeviceValueComponent(audioDeviceValue));
	}
	ret.add(audioDeviceValueBox);
	
	Box levelBox = Box.createVerticalBox();
	ret.add(levelBox);
	
	PeakProgrammeMeterComponent ppmComponent = new PeakProgrammeMeterComponent(8,1);
	levelBox.add(ppmComponent);
	
	PeakProgrammeMeterLevelListener listener = new PeakProgrammeMeterLevelListener(ppmComponent);
	// Each call to createComponent registers one more listener; the level part keeps it, so it is
	// also handed to readers created later.
	basicLevelAudioDevice.levelAudioDevice.addLevelMeterListener(listener);
	
	for (final AudioDeviceValue acv : basicLevelAudioDevice.getLevelAudioDeviceValues()) {
	    final AudioDeviceValueComponent audioDeviceValueComponent = new AudioDeviceValueComponent(acv);
	    levelBox.add(audioDeviceValueComponent);
	    audioDeviceValueComponent.setVisible(false);

	    // One mouse listener is added per level value, so a single click toggles every level value
	    // editor at once.
	    ppmComponent.addMouseListener(new MouseAdapter() {

		@Override
		public void mouseClicked(MouseEvent e) {
		    audioDeviceValueComponent.setVisible(!audioDeviceValueComponent.isVisible());
		}
		
	    });
	}
	
	return ret;
    }

}
