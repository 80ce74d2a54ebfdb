/*
 * Keeps a device's level, pan, mute and solo settings and feeds them into a
 * BasicDeviceAudioDataReader that it builds for the audio chain. Each setter stores its value and,
 * once a reader exists, passes it on to that reader. Switching solo on clears solo on the other
 * basic devices of the same track and gives devices on other tracks a solo-based mute, while
 * switching it off resets every other basic device. Solo changes stamp soloChangeTime and notify
 * listeners, and synchronizeBy uses that stamp.
 */
package org.branero.devices.basic;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.model.AbstractChainableAudioDevice;
import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceProperty;
import org.branero.model.AudioDeviceValue;
import org.branero.model.AudioTrack;
import org.branero.model.Scale;
import org.branero.model.Synchronizable;
import org.branero.model.UserInterfaceContext;

/**
 * Basic AudioDevice. Functionality: level, panorama, mute, solo
 */
public class BasicAudioDevice extends 
	AbstractChainableAudioDevice {
	private static final long serialVersionUID = 1L;
	
	@AudioDeviceProperty(name = "Mute", 
		symbol = '◌', falseSymbol = '○')
	private boolean mute = false;
	
	private boolean solo = false;
	/**
	 * Milliseconds of the last solo change; synchronizeBy compares it to decide whose solo state
	 * wins.
	 */
	private long soloChangeTime;
	
	/**
	 * The reader clamps this to -1..1 and scales the channel opposite the pan side by 1 - |pan|,
	 * so pan 0.5 halves the first sample of each pair and leaves the second at full gain.
	 */
	@AudioDeviceProperty(name = "Pan", 
		symbol = '⑅', max = 1.0F, min = -1.0F, mid = 0.0F)
	private float pan = 0.0F;
	
	/**
	 * The reader turns dB into the gain 10^(level/20), so 0 dB gives 1.0 and -20 dB gives 0.1.
	 */
	@AudioDeviceProperty(name = "Level",
		symbol = '◿',
		max = 6.0F, min = -40.0F, mid = 0, unit = "dB", 
		scale = Scale.Logarithmic
	)
	private float level = 0.0F;
	
	/**
	 * Newest reader only; transient, so it is null after deserialization until a chain link is
	 * created, which the setters check for.
	 */
	private transient BasicDeviceAudioDataReader reader;
	
	/**
	 * Created on first registration; while null, fireSoloChanged returns at once.
	 */
	private transient Collection<BasicAudioDeviceListener> listeners;

	@Override
	public AudioDataReaderChainLink createAudioDataReaderChainLink(
		AudioDataReader source, float frameRate, int sampleSizeInBits, 
		FrameObserver frameObserver) {
		// Starts solo-muted when another track already has a soloed basic device.
		reader = new BasicDeviceAudioDataReader(source, level, pan,
			mute, otherIsSolo());
		return reader;
	}
	
	void setLevel(float value) {
		this.level = value;
		if(reader != null)
			reader.setLevel(value);
	}

	void setPan(float value) {
		this.pan = value;
		if(reader != null) 
			reader.setPan(value);
	}
	
	void setMute(boolean mute) {
		this.mute = mute;
		if(reader != null)
			reader.setMute(mute);
	}
	
	/**
	 * Goes through the Mute value, so that its display and a later "c mute" see the change.
	 */
	void toggleMute() {
		for(AudioDeviceValue value : getAudioDeviceValues())
			if(value.getName().equals("Mute"))
				value.setValueAsString(String.valueOf(!mute));
	}
	
	boolean isSolo() {
		return solo;
	}
	
	/**
	 * An unchanged state does nothing, so a listener echoing the state back causes no repeat;
	 * otherwise this device changes before the others.
	 */
	void setSolo(boolean solo) {
		boolean oldSolo = this.solo;
		if(oldSolo != solo) {
			if(solo)
				makeSolo();
			else
				resetSolo();
			setOtherSoloValues(solo);
		}
	}
	
	private void makeSolo() {
		if(!solo) {
			solo = true;
			soloChangeTime = System.currentTimeMillis();
			if(reader != null) 
				reader.setSoloBasedMute(false);
			fireSoloChanged(false, true);
			firePerformanceRelevantAudioDevicePropertyChanged();
		}
	}
	
	/**
	 * Fires even when solo was already false, so listeners hear about every reset made from
	 * another device.
	 */
	private void resetSolo() {
		boolean oldSolo = solo;
		solo = false;
		soloChangeTime = System.currentTimeMillis();
		if(reader != null) 
			reader.setSoloBasedMute(false);
		fireSoloChanged(oldSolo, false);
		firePerformanceRelevantAudioDevicePropertyChanged();
	}
	
	/**
	 * Drops this device's solo and silences it through the reader's solo-based mute while a device
	 * on another track is soloed.
	 */
	private void muteForOtherSolo() {
		boolean oldSolo = solo;
		solo = false;
		soloChangeTime = System.currentTimeMillis();
		if(reader != null)
			reader.setSoloBasedMute(true);
		fireSoloChanged(oldSolo, false);
		firePerformanceRelevantAudioDevicePropertyChanged();
	}

	private void fireSoloChanged(boolean oldSolo, boolean newSolo) {
		if(listeners == null) return;
		for(BasicAudioDeviceListener l : listeners) {
			l.soloChanged(oldSolo, newSolo);
		}
	}
	
	void toggleSolo() {
		setSolo(!solo);
	}

	/**
	 * Example: soloing a device on track A resets the other basic devices on A and mutes those on
	 * B; unsoloing resets them all, lifting the solo-based mute.
	 */
	private void setOtherSoloValues(boolean mySoloState) {
		if(audioProject == null) return;
		Collection<BasicAudioDevice> others = findOtherBasicAudioDevices();
		AudioTrack associatedAudioTrack = getAssociatedAudioTrack();
		for(BasicAudioDevice other : others) {
			AudioTrack otherTrack = other.getAssociatedAudioTrack();
			boolean sameTrack = associatedAudioTrack == otherTrack;
			if(mySoloState) {
				if(sameTrack) {
					other.resetSolo();
				} else {
					other.muteForOtherSolo();
				}
			} else {
				other.resetSolo();
			}
		}
	}

	/**
	 * Merges each track's playback and capture chains and skips this device; the sets stop a
	 * device found twice from being handled twice.
	 */
	private Collection<BasicAudioDevice> findOtherBasicAudioDevices() {
		Collection<BasicAudioDevice> ret = new HashSet<BasicAudioDevice>();
		for(AudioTrack track : audioProject.getAudioTracks()) {
			Collection<AudioDevice> devices = new LinkedHashSet<AudioDevice>(
				track.getPlaybackAudioDeviceChain().getAudioDevices());
			devices.addAll(track.getCaptureAudioDeviceChain()
				.getAudioDevices());
			for(AudioDevice audioDevice : devices) {
				if(audioDevice == this) continue;
				if(!(audioDevice instanceof BasicAudioDevice)) continue;
				ret.add((BasicAudioDevice) audioDevice);
			}
		}
		return ret;
	}
	
	/**
	 * Looks only at tracks other than this device's own; without a project or associated track the
	 * result is false.
	 */
	boolean otherIsSolo() {
		if(audioProject == null) return false;
		AudioTrack associatedAudioTrack = findAssociatedAudioTrack();
		if(associatedAudioTrack == null) return false;
		for(AudioTrack track : audioProject.getAudioTracks()) {
			if(track == associatedAudioTrack) continue;
			Collection<AudioDevice> devices = new LinkedHashSet<AudioDevice>(
				track.getPlaybackAudioDeviceChain().getAudioDevices());
			devices.addAll(track.getCaptureAudioDeviceChain()
				.getAudioDevices());
			for(AudioDevice audioDevice : devices) {
				if(audioDevice instanceof BasicAudioDevice) {
					BasicAudioDevice other = (BasicAudioDevice) audioDevice;
					if(other.solo) return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected UserInterfaceContext<BasicAudioDevice> 
	createUserInterfaceContext() {
		return new BasicAudioDeviceUserInterfaceContext();
	}

	@Override
	public String getName() {
		return "Volume";
	}
	
	void addBasicAudioDeviceListener(BasicAudioDeviceListener l) {
		if(listeners == null)
			listeners = new LinkedHashSet<BasicAudioDeviceListener>();
		listeners.add(l);
	}
	
	void removeBasicAudioDeviceListener(BasicAudioDeviceListener l) {
		if(listeners == null) return;
		listeners.remove(l);
	}

	@Override
	public void synchronizeBy(Synchronizable source) {
		super.synchronizeBy(source);
		if(!(source instanceof BasicAudioDevice)) return;
		BasicAudioDevice other = (BasicAudioDevice) source;
		// On acceptance the other's stamp replaces the current time that setSolo just recorded.
		if(greaterOrBothZero(other.soloChangeTime, soloChangeTime)) {
			setSolo(other.isSolo());
			soloChangeTime = other.soloChangeTime;
		}
	}
}
