/*
 * Band-pass device that builds its coefficients from the project's frame rate, the inherited
 * cut-off and transition widths and its own band width, and caps the band-width control at the
 * project's Nyquist frequency.
 */
package org.branero.devices.frequency;

import java.util.Collection;

import org.branero.model.AudioDeviceProperty;
import org.branero.model.AudioDeviceValue;
import org.branero.model.FloatAudioDeviceValue;

public class BandPassFilterAudioDevice extends FilterAudioDevice {

	private static final long serialVersionUID = 1L;
		
	/**
	 * Band width in Hz, at least 1; its upper limit is set per project in createAudioDeviceValues.
	 */
	@AudioDeviceProperty(name = "Filter Band", symbol = '\u25F4', min = 1, unit = "Hz")
	protected float filterBandWidth = 1000;	
		
	@Override
	protected double[] createFilter() {
		int frameRate = audioProject.getFrameRate();
		return DigitalSignalProcessing.createBandPass(frameRate, cutOffFrequency, filterBandWidth, transitionBandWidth);
	}
	
	@Override
	public void createAudioDeviceValues(
			Collection<AudioDeviceValue> values) {
		
		super.createAudioDeviceValues(values);
		
		for (AudioDeviceValue audioDeviceValue : values) {
			// Matches the name in the field's annotation; the cap is skipped while no project is
			// set.
			if (audioDeviceValue.getName().equals("Filter Band")) 
			{
				if (audioProject != null) {
					((FloatAudioDeviceValue)audioDeviceValue).setMaxValue(audioProject.getNyquistFrequency());
				}
			}
		}
	}
	
	 
	@Override
	protected String getFilterType() {
		return "Band Pass";
	}

	public void setFilterBandWidth(float filterBandWidth) {
		this.filterBandWidth = filterBandWidth;
		updateImpulseResponse();
	}	
	
}
