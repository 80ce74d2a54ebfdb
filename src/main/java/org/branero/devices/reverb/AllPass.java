/*
 * Runs one stereo all-pass stage in place over interleaved int samples, with even indexes left and
 * odd indexes right. Each call mixes the input with a feedback buffer and writes the filtered
 * output back. It then pushes a copy of the mixed signal through its StereoDelay, and that delayed
 * copy becomes the feedback for the next call.
 */
package org.branero.devices.reverb;

import java.util.Arrays;

public class AllPass {

	private float leftDecay;
	
	private float rightDecay;

	private StereoDelay delay;

	private int[] g1;

	private int[] g2;

	/**
	 * Null until the first call; the feedback buffers then grow to the longest array seen and
	 * never shrink.
	 */
	private Integer bufferLength;

	public AllPass(StereoDelay delay, float leftDecay, float rightDecay) {
		this.delay = delay;
		this.leftDecay = leftDecay;
		this.rightDecay = rightDecay;
	}

	public void allpass(int[] data) {
		
		int l;
		int r;
		
		int len = data.length;
		
		if(bufferLength == null) {
			bufferLength = len;
			g1 = new int[bufferLength];
			g2 = new int[bufferLength];
		} else {
			if(bufferLength < len) {
				int[] newBuffer = new int[len];
				System.arraycopy(g1, 0, newBuffer, 0, bufferLength);
				g1 = newBuffer;
				newBuffer = new int[len];
				System.arraycopy(g2, 0, newBuffer, 0, bufferLength);
				g2 = newBuffer;
				bufferLength = len;
			}
		}

		l = 0;
		r = 1;
		while (l < len) {
			// g1 = x + g2 * decay
			g1[l] = (int) (data[l] + g2[l] * leftDecay);
			g1[r] = (int) (data[r] + g2[r] * rightDecay);
			l += 2;
			r += 2;
		}

		l = 0;
		r = 1;
		// With leftDecay 0.71, input 1000 and feedback 0, the loop above set g1 to 1000, so this
		// loop outputs -710.
		while (l < len) {
			// y = g2 + g1 * (-decay)
			data[l] = (int) (g2[l] + g1[l] * (-leftDecay));
			data[r] = (int) (g2[r] + g1[r] * (-rightDecay));
			l += 2;
			r += 2;
		}

		g2 = Arrays.copyOf(g1, bufferLength);

		delay.delay(g2);

	}

	public float getLeftDecay() {
		return leftDecay;
	}

	public void setLeftDecay(float leftDecay) {
		this.leftDecay = leftDecay;
	}

	public float getRightDecay() {
		return rightDecay;
	}

	public void setRightDecay(float rightDecay) {
		this.rightDecay = rightDecay;
	}

	public StereoDelay getDelay() {
		return delay;
	}

	public void setDelay(StereoDelay delay) {
		this.delay = delay;
	}

}
