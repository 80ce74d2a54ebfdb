/*
 * Holds the user-editable reverb settings, each annotated with its display name, symbol, unit and
 * range, and creates the reader that applies them. Every setter stores its value and, if a reader
 * has been created, forwards it straight away, so edits reach a running chain.
 */
package org.branero.devices.reverb;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.model.AbstractChainableAudioDevice;
import org.branero.model.AudioDeviceProperty;
import org.branero.model.UserInterfaceContext;
import org.branero.ui.gui.GenericUserInterfaceContext;

public class ReverbAudioDevice extends AbstractChainableAudioDevice {

	private static final long serialVersionUID = 1L;

	@AudioDeviceProperty(name="Delay L", symbol='◴', unit="ms", min=0, max=1500)
	private int leftDelayTimeInMilliseconds = 91;
	
	@AudioDeviceProperty(name="Delay R", symbol='◴', unit="ms", min=0, max=1500)
	private int rightDelayTimeInMilliseconds = 102;
	
	@AudioDeviceProperty(name="Decay L", symbol='➘', min=0, max=1)
	private float leftDecay = 0.71F;
	
	@AudioDeviceProperty(name="Decay R", symbol='➘', min=0, max=1)
	private float rightDecay = 0.75F;
	
	/**
	 * With the default three stages, the left delays come out at 90, 68 and 50 ms and the right
	 * delays at 101, 77 and 56 ms.
	 */
	@AudioDeviceProperty(name="Depth", symbol='◵', min=1, max=7)
	private int delayCount = 3;
	
	@AudioDeviceProperty(name="Dry Ratio", symbol='ϸ', min=0, max=1)
	private float dryRatio = .5F;
	
	/**
	 * This field is not serialized, so after deserialization it is null and the setters only store
	 * values until a new chain link is created. Only the most recently created reader receives
	 * updates.
	 */
	private transient ReverbAudioDataReader reader;
	
	@Override
	public AudioDataReaderChainLink createAudioDataReaderChainLink(
			AudioDataReader source, float frameRate, int sampleSizeInBits,
			FrameObserver frameObserver) {
		// The count is set last. Until then the reader has no stages, so the earlier calls only
		// store values, and the final rebuild uses all of them.
		reader = new ReverbAudioDataReader(source, frameRate);
		reader.setLeftDecay(leftDecay);
		reader.setRightDecay(rightDecay);
		reader.setLeftDelayTimeInMilliseconds(leftDelayTimeInMilliseconds);
		reader.setRightDelayTimeInMilliseconds(rightDelayTimeInMilliseconds);
		reader.setAllPassCount(delayCount);
		reader.setDryRatio(dryRatio);
		return reader;
	}

	@Override
	protected UserInterfaceContext<ReverbAudioDevice> createUserInterfaceContext() {
		return new GenericUserInterfaceContext<ReverbAudioDevice>();
	}

	public void setLeftDecay(float decay) {
		this.leftDecay = decay;
		if (reader != null) {
			reader.setLeftDecay(decay);
		}
	}

	public void setRightDecay(float decay) {
		this.rightDecay = decay;
		if (reader != null) {
			reader.setRightDecay(decay);
		}
	}

	public void setLeftDelayTimeInMilliseconds(int delayTimeInMilliseconds) {
		this.leftDelayTimeInMilliseconds = delayTimeInMilliseconds;
		if (reader != null) {
			reader.setLeftDelayTimeInMilliseconds(delayTimeInMilliseconds);
		}
	}

	public void setRightDelayTimeInMilliseconds(int delayTimeInMilliseconds) {
		this.rightDelayTimeInMilliseconds = delayTimeInMilliseconds;
		if (reader != null) {
			reader.setRightDelayTimeInMilliseconds(delayTimeInMilliseconds);
		}
	}

	/**
	 * Values above seven are clamped by the reader but kept here as given.
	 */
	public void setDelayCount(int delayCount) {
		this.delayCount = delayCount;
		if (reader != null) {
			reader.setAllPassCount(delayCount);
		}
	}

	public void setDryRatio(float dryRatio) {
		this.dryRatio = dryRatio;
		if (reader != null) {
			reader.setDryRatio(dryRatio);
		}
	}

	@Override
	public String getName() {
		return "Reverb";
	}

}
