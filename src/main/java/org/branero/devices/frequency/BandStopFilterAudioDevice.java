/*
 * Band-stop variant that keeps the band-pass device's band width and controls, changing only the
 * coefficient builder and the type label.
 */
package org.branero.devices.frequency;

public class BandStopFilterAudioDevice extends BandPassFilterAudioDevice {

	private static final long serialVersionUID = 1L;
		
	@Override
	protected double[] createFilter() {
		int frameRate = audioProject.getFrameRate();
		return DigitalSignalProcessing.createBandStop(frameRate, cutOffFrequency, filterBandWidth, transitionBandWidth);
	}
	
	@Override
	protected String getFilterType() {
		return "Band Stop";
	}
	
}
