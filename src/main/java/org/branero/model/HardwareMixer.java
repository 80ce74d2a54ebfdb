package org.branero.model;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

/**
 * A mixer of the sound system, as chosen for playback or capture. Two instances are equal when
 * they wrap the same Mixer.Info.
 */
public class HardwareMixer {

	private final Mixer.Info mixerInfo;

	public HardwareMixer(Mixer.Info mixerInfo) {
		this.mixerInfo = mixerInfo;
	}

	public Mixer.Info getMixerInfo() {
		return mixerInfo;
	}

	/**
	 * @return The name the mixer settings store.
	 */
	public String getName() {
		return mixerInfo.getName();
	}

	public String getDescription() {
		return mixerInfo.getName() + " (" + mixerInfo.getDescription() + ")";
	}

	public Mixer getMixer() {
		return AudioSystem.getMixer(mixerInfo);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HardwareMixer && mixerInfo.equals(((HardwareMixer) obj).mixerInfo);
	}

	@Override
	public int hashCode() {
		return mixerInfo.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
