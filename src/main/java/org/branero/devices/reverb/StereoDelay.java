/*
 * Delays the left and right channels of interleaved int frames by fixed numbers of frames. Each
 * channel goes through its own circular buffer, whose position persists across calls, so
 * consecutive arrays behave as one continuous stream.
 */
package org.branero.devices.reverb;

public class StereoDelay {

	private final int leftDelayBufferSize;
	
	private final int rightDelayBufferSize;

	private final int[] leftDelayBuffer;
	
	private final int[] rightDelayBuffer;

	private int leftBufferIndex;

	private int rightBufferIndex;

	public StereoDelay(int leftDelayBufferSize, int rightDelayBufferSize) {
		super();
		this.leftDelayBufferSize = leftDelayBufferSize;
		this.rightDelayBufferSize = rightDelayBufferSize;
		this.leftDelayBuffer = new int[leftDelayBufferSize];
		this.rightDelayBuffer = new int[rightDelayBufferSize];
	}
	
	/**
	 * Converts milliseconds to frames by truncation: 68 ms at 44100 frames per second gives 2998
	 * frames.
	 */
	public StereoDelay(float frameRate, int leftDelayTimeInMilliseconds, int rightDelayTimeInMilliseconds) {
		super();
		this.leftDelayBufferSize = (int)(leftDelayTimeInMilliseconds * frameRate / 1000F);
		this.rightDelayBufferSize = (int)(rightDelayTimeInMilliseconds * frameRate / 1000F);
		this.leftDelayBuffer = new int[this.leftDelayBufferSize];
		this.rightDelayBuffer = new int[this.rightDelayBufferSize];
	}

	public void delay(int[] data) {
		int l = 0;
		int r = 1;
		int n = data.length;
		while (l < n) {
			// Each sample is swapped with the oldest buffered one, so output lags input by exactly
			// the buffer size and the first that many outputs are zero. A size of zero leaves the
			// channel as it is.
			if(leftDelayBufferSize > 0) {
				int delayedLeftValue = leftDelayBuffer[leftBufferIndex];
				leftDelayBuffer[leftBufferIndex] = data[l];
				data[l] = delayedLeftValue;
				leftBufferIndex++;
				if (leftBufferIndex >= leftDelayBufferSize) {
					leftBufferIndex = 0;
				}
			}
			if(rightDelayBufferSize > 0) {
				int delayedRightValue = rightDelayBuffer[rightBufferIndex];
				rightDelayBuffer[rightBufferIndex] = data[r];
				data[r] = delayedRightValue;
				rightBufferIndex++;
				if (rightBufferIndex >= rightDelayBufferSize) {
					rightBufferIndex = 0;
				}
			}
			l += 2;
			r += 2;
		}
	}

}
