/*
 * Supplies the Swing editor and an extended command-line interface for a BasicAudioDevice; the
 * command line adds ToggleMute and ToggleSolo commands, lists them in its help and marks a soloed
 * device in its display line.
 */
package org.branero.devices.basic;

import java.awt.Component;

import org.branero.model.CommandLineUserInterface;
import org.branero.ui.GenericCommandLineUserInterface;
import org.branero.ui.gui.GenericUserInterfaceContext;

public class BasicAudioDeviceUserInterfaceContext
extends GenericUserInterfaceContext<BasicAudioDevice> {
	private static final long serialVersionUID = 1L;

	@Override
	public Component createComponent(BasicAudioDevice audioDevice) {
		return new BasicAudioDeviceComponent(audioDevice);
	}
	
	@Override
	protected CommandLineUserInterface createCommandLineUserInterface(
	final BasicAudioDevice audioDevice) {
		return new GenericCommandLineUserInterface(audioDevice) {
			@Override
			public boolean modifyAudioDevice(String propertyName, String newValue)
			throws Exception {
				// Generic property handling comes first; the two toggle names, matched ignoring
				// case, are tried only when it declines, and any other name returns false.
				if(super.modifyAudioDevice(propertyName, newValue)) return true;
				if("ToggleMute".equalsIgnoreCase(propertyName)) {
					audioDevice.toggleMute();
				} else if ("ToggleSolo".equalsIgnoreCase(propertyName)) {
					audioDevice.toggleSolo();
				} else return false;
				return true;
			}
			@Override
			public String getHelpString() {
				StringBuilder sb = new StringBuilder();
				sb.append(super.getHelpString());
				sb.append(format("ToggleMute", 
						"Toggle Mute of the selected track."));
				sb.append(format("ToggleSolo", 
					"Toggle Solo of the selected track."));
				return sb.toString(); 
			}
			@Override
			public String getDisplayString() {
				StringBuilder sb = new StringBuilder();
				sb.append(super.getDisplayString());
				// Appends " Solo" only while the device is soloed.
				sb.append(audioDevice.isSolo() ? " Solo" : "");
				return sb.toString();
			}
		};
	}
}
