/*
 * Renders the meter as text for the command line. It registers itself with the device on
 * construction. Each event becomes a line of two bracketed bars with clip marks and peak decibels,
 * stored for getPerformanceDisplayString, and listeners are then notified. The ShowSPPM command
 * opens the graphical window.
 */
package org.branero.devices.level;

import java.text.DecimalFormat;

import org.branero.model.AbstractCommandLineUserInterface;
import org.branero.model.AudioMixer;
import org.branero.ui.PeakProgrammeMeterEvent;
import org.branero.ui.PeakProgrammeMeterVisualizer;

public class SamplePeakProgrammeMeterCommandLineUserInterface extends AbstractCommandLineUserInterface implements PeakProgrammeMeterVisualizer {

	private int barsize = 15;
	private String result = "";
	private DecimalFormat df = new DecimalFormat("00.0dB");

	private final SamplePeakProgrammeMeterAudioDevice device;

	SamplePeakProgrammeMeterCommandLineUserInterface(SamplePeakProgrammeMeterAudioDevice device) {
		this.device = device;
		device.addPeakProgrammeMeterVisualizer(this);
	}

	@Override
	public void updatePeakProgrammeMeter(PeakProgrammeMeterEvent event) {
		StringBuilder sb = new StringBuilder();
		sb.append('L');
		makebar(sb, event.getLeftValue(), event.getLeftPeakValue(), event.isLeftClip());
		sb.append(df.format(event.getLeftPeakInDecibel()));
		sb.append(' ');
		sb.append('R');
		makebar(sb, event.getRightValue(), event.getRightPeakValue(), event.isRightClip());
		sb.append(df.format(event.getRightPeakInDecibel()));
		result = sb.toString();
		fireCommandLineUserInterfaceUpdate();
	}

	private void makebar(StringBuilder sb, float value, float peak, boolean clip) {
		// With value 0.5, peak 0.8 and 15 characters, this fills 7 '#' and marks index 12, giving
		// "[#######     #  ]". A peak that falls inside the filled part gets no separate mark.
		int valueLength = (int)(value*barsize);
		int peakIndex = (int)(peak*barsize);
		sb.append('[');
		for(int i = 0; i < valueLength; i++) {
			sb.append('#');
		}
		for(int i = valueLength; i < barsize; i++) {
			if(peakIndex > 0 && i == peakIndex) {
				sb.append('#');
			} else {
				sb.append(' ');
			}
		}
		sb.append(']');
		sb.append(clip?'C':' ');
	}

	@Override
	public String getDisplayString() {
		return "#";
	}

	@Override
	public String getPerformanceDisplayString() {
		return result;
	}

	public int getBarsize() {
		return barsize;
	}
	public void setBarsize(int barsize) {
		this.barsize = barsize;
	}

	@Override
	public String getHelpString() {
		return format("ShowSPPM", "Show the Sample Peak Programme Meter for the recording channel.");
	}

	@Override
	public boolean modifyAudioDevice(String propertyName, String newValue) throws Exception {
		if("ShowSPPM".equals(propertyName)) {
			// showPpm blocks until its reading ends and builds its own device with default
			// properties, so this call returns only after the window is gone.
			PeakProgrammeMeterComponent.showPpm(device.getAudioProject().getAudioFormat(), AudioMixer.getInstance().getCaptureMixer().getMixer());
			return true;
		}
		return false;
	}
}
