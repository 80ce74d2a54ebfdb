/*
 * Adds reverb to interleaved stereo int samples pulled from a source reader. Each block passes
 * through a chain of all-pass stages and is then blended with the untouched input by the dry
 * ratio. After the source ends, the reader keeps feeding silence so the tail can ring out, and it
 * reports the end only once the blended peak falls below 10. Changing a delay time or the stage
 * count rebuilds the whole chain, which restarts every delay line. Decay changes instead update
 * the existing stages in place.
 */
package org.branero.devices.reverb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;

public class ReverbAudioDataReader implements AudioDataReaderChainLink {

	/**
	 * Scales the delay times by stage position; its length caps the stage count at seven.
	 */
	static final float[] DELAY_TIME_MULTIPLIER = { 0.997F, 0.757F, 0.557F,
			0.433F, 0.353F, 0.197F, 0.61F };
	
	private AudioDataReader reader;
	
	private final float frameRate;
	
	private int leftDelayTimeInMilliseconds;

	private int rightDelayTimeInMilliseconds;
	
	private float leftDecay;
	
	private float rightDecay;
	
	/**
	 * When set, the first, third, fifth and seventh stages get the negated decay. The flag is read
	 * only when decays are applied, which happens during a rebuild or a decay change.
	 */
	private boolean swapLeftDecayCoefficientSign = true;
	
	private boolean swapRightDecayCoefficientSign = true;
	
	private float dryRatio;

	public ReverbAudioDataReader(AudioDataReader reader, float frameRate) {
		super();
		this.reader = reader;
		this.frameRate = frameRate;
		
		initAllPasses();
	}

	/**
	 * Zero after construction, so the chain is empty and the mix leaves each sample unchanged
	 * apart from float rounding.
	 */
	private int allPassCount;

	private Collection<AllPass> allPasses;

	@Override
	public int read(int[] data) throws IOException {
		
		if(finished) {
			return -1;
		}
		
		int len;
		
		if(finishing) {
			len = data.length;
			Arrays.fill(data, 0);
		} else {
			len = reader.read(data);
			if (len == -1) {
				finishing = true;
				len = data.length;
				// The source leaves data as it was, which must not be heard again.
				Arrays.fill(data, 0);
			} else {
				// The same holds for the samples past a short read, which the stages run over too.
				Arrays.fill(data, len, data.length, 0);
			}
		}
		
		// Only the first len samples are kept dry, and the mix loop below blends just those.
		final int[] dryData = Arrays.copyOf(data, len);
		
		// Stages run in the order they were added, each feeding its output to the next.
		for (AllPass allPass : allPasses) {
			allPass.allpass(data);
		}
		
		for (int i = 0; i < len; i++) {
			data[i] = (int)((1 - dryRatio) * data[i] + dryRatio * dryData[i]);
		}
		
		// The peak is taken over the whole array, so the block whose peak drops below 10 is
		// dropped and -1 is returned in its place.
		if(finishing) {
			int maxSample = 0;
			for (int sample : data) {
				maxSample = Math.max(maxSample, Math.abs(sample));
			}
			if(maxSample < 10) {
				finished = true;
				return -1;
			}
		}

		return len;

	}

	/**
	 * Rebuilds the all-pass chain from the current delay times, count and decays.
	 */
	private synchronized void initAllPasses() {
		// The chain is built in a local list and swapped in at the end. With 91 ms and stage two's
		// 0.757, the left delay is 68 ms, which at 44100 frames per second becomes 2998 frames.
		Collection<AllPass> allPasses = new ArrayList<AllPass>();
		for (int i = 0; i < allPassCount; i++) {
			final float multiplier = DELAY_TIME_MULTIPLIER[i];
			int leftDelayTime = (int) (leftDelayTimeInMilliseconds * multiplier);
			int rightDelayTime = (int) (rightDelayTimeInMilliseconds * multiplier);
			StereoDelay delay = new StereoDelay(frameRate, leftDelayTime, rightDelayTime);
			AllPass allPass = new AllPass(delay, leftDecay, rightDecay);
			allPasses.add(allPass);
		}
		this.allPasses = allPasses;
		
		// Stages are created with the unsigned decays; these calls then apply the sign
		// alternation.
		setLeftDecay();
		setRightDecay();
	}

	private void setLeftDecay() {
		boolean toggle = false;
		for (AllPass allPass : allPasses) {
			// The toggle is true on the first stage, so negation falls on the odd-numbered stages.
			toggle = ! toggle;
			allPass.setLeftDecay(swapLeftDecayCoefficientSign && toggle ? -leftDecay : leftDecay);
		}
	}

	private void setRightDecay() {
		boolean toggle = false;
		for (AllPass allPass : allPasses) {
			toggle = ! toggle;
			allPass.setRightDecay(swapRightDecayCoefficientSign && toggle ? -rightDecay : rightDecay);
		}
	}
	
	@Override
	public void close() throws IOException {
		reader.close();
		if (allPasses != null) {
			allPasses.clear();
		}
	}

	private boolean finishing;

	private boolean finished;
	
	@Override
	public void stop() {
		// Later reads return -1 at once, even if the tail has not yet rung out.
		finished = true;
		reader.stop();
	}
	
	@Override
	public void seek(long framePosition) throws IOException {
		reader.seek(framePosition);
		// Only the end flags reset. The stages keep their delay and feedback contents, so the
		// previous tail carries across the seek.
		finishing = false;
		finished = false;
	}

	@Override
	public void setSource(AudioDataReader source) {
		this.reader = source;
	}

	@Override
	public AudioDataReader getSource() {
		return reader;
	}
	
	public int getLeftDelayTimeInMilliseconds() {
		return leftDelayTimeInMilliseconds;
	}

	public void setLeftDelayTimeInMilliseconds(int leftDelayTimeInMilliseconds) {
		if(leftDelayTimeInMilliseconds != this.leftDelayTimeInMilliseconds) {
			this.leftDelayTimeInMilliseconds = leftDelayTimeInMilliseconds;
			initAllPasses();
		}
	}

	public void setRightDelayTimeInMilliseconds(int rightDelayTimeInMilliseconds) {
		if(rightDelayTimeInMilliseconds != this.rightDelayTimeInMilliseconds) {
			this.rightDelayTimeInMilliseconds = rightDelayTimeInMilliseconds;
			initAllPasses();
		}
	}
	
	public float getLeftDecay() {
		return leftDecay;
	}

	public void setLeftDecay(float leftDecay) {
		if(leftDecay != this.leftDecay) {
			this.leftDecay = leftDecay;
			setLeftDecay();
		}
	}

	public float getRightDecay() {
		return rightDecay;
	}

	public void setRightDecay(float rightDecay) {
		if(rightDecay != this.rightDecay) {
			this.rightDecay = rightDecay;
			setRightDecay();
		}
	}

	public int getRightDelayTimeInMilliseconds() {
		return rightDelayTimeInMilliseconds;
	}

	public int getAllPassCount() {
		return allPassCount;
	}

	public void setAllPassCount(int allPassCount) {
		int newCount = allPassCount;
		if(newCount != this.allPassCount) {
			// The clamp comes after the change check, so asking for more than seven rebuilds even
			// when seven stages already exist. A negative count builds no stages.
			if(newCount > DELAY_TIME_MULTIPLIER.length) {
				newCount = DELAY_TIME_MULTIPLIER.length;
			}
			this.allPassCount = newCount;
			initAllPasses();
		}
	}

	public boolean isSwapLeftDecayCoefficientSign() {
		return swapLeftDecayCoefficientSign;
	}

	public void setSwapLeftDecayCoefficientSign(
			boolean swapLeftDecayCoefficientSign) {
		// Takes effect at the next rebuild or decay change, since the existing stages are not
		// updated here.
		this.swapLeftDecayCoefficientSign = swapLeftDecayCoefficientSign;
	}

	public boolean isSwapRightDecayCoefficientSign() {
		return swapRightDecayCoefficientSign;
	}

	public void setSwapRightDecayCoefficientSign(
			boolean swapRightDecayCoefficientSign) {
		this.swapRightDecayCoefficientSign = swapRightDecayCoefficientSign;
	}

	public float getDryRatio() {
		return dryRatio;
	}

	public void setDryRatio(float dryRatio) {
		this.dryRatio = dryRatio;
	}

}
