/*
 * Computes per-channel sample peaks from interleaved stereo blocks and turns them into meter
 * values. The superclass hands over one block per update through processDelayedBlock. Each block
 * lowers the displayed level by a fixed decrement, lets a louder peak replace it, keeps a
 * peak-hold value for the return time, and fills the one shared event before passing it to
 * updateSamplePeakProgrammeMeter. After the source ends or is closed, a background thread keeps
 * feeding empty blocks so the display decays to zero.
 */
package org.branero.devices.level;

import java.io.IOException;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.DelayedBlockAudioDataReader;
import org.branero.io.FrameObserver;
import org.branero.ui.PeakProgrammeMeterEvent;

public abstract class SamplePeakProgrammeMeterAudioDataReader extends DelayedBlockAudioDataReader implements AudioDataReaderChainLink {

	private final PeakProgrammeMeterEvent event;

	/**
	 * Shift binds weaker than minus. For 16 bits this is (2 << 14) - 1 = 32767.
	 */
	private final int sampleMaximum;

	private final double sampleMaximumInvers;

	private int updateIntervalInMilliseconds = 70;

	private int returnTimeInMilliseconds = 1700;

	private float returnAttenuationInDecibel = -20f;

	/**
	 * Sample units subtracted from each level per update. calcAttenuationDecrement derives it.
	 */
	private int attenuationDecrement;

	private int leftPeakSample;

	private int rightPeakSample;

	/**
	 * Updated only when a new peak wins, so it drives the clip flag only. For 16 bits, a sample of
	 * -32768 gives 32768 > 32767 and sets the clip flag.
	 */
	private int leftPeakHoldSample;

	private int rightPeakHoldSample;

	private float leftPeakHoldDecibelFactor;
	private int leftPeakHoldTime;
	private float rightPeakHoldDecibelFactor;
	private int rightPeakHoldTime;

	/**
	 * True while the fall-back thread runs. Clearing it makes that thread stop at its next check.
	 */
	private boolean falling;

	/**
	 * Set by any successful read. It lets read and close start the fall-back only once.
	 */
	private boolean engaged;

	public SamplePeakProgrammeMeterAudioDataReader(AudioDataReader reader, int sampleSize, float frameRate, FrameObserver frameObserver) {
		super(reader, frameRate, frameObserver);
		event = new PeakProgrammeMeterEvent();
		sampleMaximum = ( 2 << sampleSize-2 )-1;
		sampleMaximumInvers = 1.0/sampleMaximum;
		calcAttenuationDecrement();
	}

	@Override
	public int read(int[] data) throws IOException {
		int len = super.read(data);
		if(len == -1) {
			if(engaged && ! falling) {
				engaged = false;
				fall();
			}
		} else {
			engaged = true;
		}
		return len;
	}

	@Override
	protected void processDelayedBlock(int[] stereo, int offset, int length) {
		int leftBlockPeak = 0;
		int rightBlockPeak = 0;
		// Left samples sit at even positions from offset and right samples follow them. A length
		// of 0 leaves both block peaks at 0, which is what the fall-back thread relies on.
		for(int l = offset, r = l+1, n = offset+length; l < n; l+=2, r+=2) {
			leftBlockPeak = Math.max(leftBlockPeak, Math.abs(stereo[l]));
			rightBlockPeak = Math.max(rightBlockPeak, Math.abs(stereo[r]));
		}
		// With 70 ms steps and 1700 ms, the hold time reaches 1750 after 25 updates, so the held
		// peak is cleared on the 26th update unless a new peak resets it.
		if(leftPeakHoldTime < returnTimeInMilliseconds) {
			leftPeakHoldTime+=updateIntervalInMilliseconds;
		} else {
			leftPeakHoldDecibelFactor = 0f;
		}
		if(rightPeakHoldTime < returnTimeInMilliseconds) {
			rightPeakHoldTime+=updateIntervalInMilliseconds;
		} else {
			rightPeakHoldDecibelFactor = 0f;
		}
		// The decay comes before the comparison. A level that drops below zero is therefore
		// overtaken even by a silent block and set back to 0 (reported as -Infinity dB), and that
		// is how the fall-back loop reaches its end.
		leftPeakSample-=attenuationDecrement;
		rightPeakSample-=attenuationDecrement;
		if(leftBlockPeak > leftPeakSample) {
			leftPeakSample = leftBlockPeak;
			leftPeakHoldSample = leftBlockPeak;
			leftPeakHoldDecibelFactor = toDecibelFactor(leftBlockPeak);
			event.setLeftPeakInDecibel((float)(20.0*Math.log10(leftBlockPeak*sampleMaximumInvers)));
			leftPeakHoldTime = 0;
		}
		if(rightBlockPeak > rightPeakSample) {
			rightPeakSample = rightBlockPeak;
			rightPeakHoldSample = rightBlockPeak;
			rightPeakHoldDecibelFactor = toDecibelFactor(rightBlockPeak);
			event.setRightPeakInDecibel((float)(20.0*Math.log10(rightBlockPeak*sampleMaximumInvers)));
			rightPeakHoldTime = 0;
		}
		event.setLeftClip(leftPeakHoldSample > sampleMaximum);
		event.setRightClip(rightPeakHoldSample > sampleMaximum);
		event.setLeftValue(toDecibelFactor(leftPeakSample));
		event.setRightValue(toDecibelFactor(rightPeakSample));
		event.setLeftPeakValue(leftPeakHoldDecibelFactor);
		event.setRightPeakValue(rightPeakHoldDecibelFactor);
		updateSamplePeakProgrammeMeter(event);
	}
	
	private float toDecibelFactor(int sample) {
		if(sample > sampleMaximum) {
			return 1f;
		}
		if(sample <= 0) {
			return 0f;
		}
		// Maps decibels to 1 - sqrt(-dB)/10. Full scale gives 1, half scale (about -6.02 dB) gives
		// about 0.755, and one 16-bit step (about -90.3 dB) gives about 0.05.
		float sqrtValue = (float)(1.0-(Math.sqrt(-(Math.log10(sample*sampleMaximumInvers)*20.0))*0.1));
		return sqrtValue;
	}

	protected abstract void updateSamplePeakProgrammeMeter(PeakProgrammeMeterEvent event);

	// Volumen im Dezibel = 20*log(val/maxVal)

	private void calcAttenuationDecrement() {
		// With defaults this is 10^(-20/20) * 32767 = 3276.7, the level that full scale should
		// decay to within the return time.
		double returnValueAfterReturnTime = Math.pow(10.0, returnAttenuationInDecibel/20f)*sampleMaximum;
		double returnAttenuation = sampleMaximum-returnValueAfterReturnTime;
		double intervals = (double)returnTimeInMilliseconds/updateIntervalInMilliseconds;
		// 29490.3 over 1700/70 ≈ 24.29 updates rounds to 1214 per update, a linear decay in sample
		// units.
		attenuationDecrement = (int)Math.round(returnAttenuation/intervals);
	}

	@Override
	public void close() throws IOException {
		// The source is closed first. The fall-back thread calls processDelayedBlock directly and
		// never reads from it.
		super.close();
		if(engaged && ! falling) {
			fall();
		}
	}

	private void fall() {
		if( ! falling) {
			if(leftPeakSample > 0 || rightPeakSample > 0) {
				falling = true;
				new Thread() {
					@Override
					public void run() {
						final int[] empty = new int[0];						
						// Each pass is one empty update followed by a sleep of the update
						// interval. An interrupt is printed and the loop carries on.
						while(falling && (leftPeakSample > 0 || rightPeakSample > 0)) {
							processDelayedBlock(empty, 0, 0);
							try {
								Thread.sleep(updateIntervalInMilliseconds);
							} catch(InterruptedException e) {
								e.printStackTrace();
							}
						}
						engaged = false;
						falling = false;
					}
				}.start();
			}
		}
	}

	/**
	 * Used by the device when it replaces this reader, so an old fall-back thread stops sending
	 * events.
	 */
	void finishImmediately() {
		this.falling = false;
	}

	public void setSource(AudioDataReader source) {
		this.reader = source;
	}

	public AudioDataReader getSource() {
		return reader;
	}

	public int getUpdateIntervalInMilliseconds() {
		return updateIntervalInMilliseconds;
	}

	public void setUpdateIntervalInMilliseconds(int updateIntervalInMilliseconds) {
		this.updateIntervalInMilliseconds = updateIntervalInMilliseconds;
		// Keeps one block per update. At 44100 frames per second and 70 ms this gives 3087 frames,
		// with the fraction truncated.
		setBlockSizeInFrames((int)(frameRate*updateIntervalInMilliseconds/1000f));
		calcAttenuationDecrement();
	}

	public int getReturnTimeInMilliseconds() {
		return returnTimeInMilliseconds;
	}

	public void setReturnTimeInMilliseconds(int returnTimeInMilliseconds) {
		this.returnTimeInMilliseconds = returnTimeInMilliseconds;
		calcAttenuationDecrement();
	}

	public float getReturnAttenuationInDecibel() {
		return returnAttenuationInDecibel;
	}

	public void setReturnAttenuationInDecibel(float returnAttenuationInDecibel) {
		this.returnAttenuationInDecibel = returnAttenuationInDecibel;
		calcAttenuationDecrement();
	}
}
