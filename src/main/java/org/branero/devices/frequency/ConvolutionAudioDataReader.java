/*
 * FIR filter stage for interleaved stereo int samples. Each frame is pushed into a per-channel
 * circular delay line as long as the impulse response, and each output is the dot product of the
 * response with the most recent samples. The delay lines persist across reads and seeks, so
 * filtering continues over block boundaries; setting a new response clears them.
 */
package org.branero.devices.frequency;

import java.io.IOException;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;

public class ConvolutionAudioDataReader implements AudioDataReaderChainLink {

	private AudioDataReader reader;

	private double[] impulseResponse;

	private int impulseResponseLength;
	
	private int[] leftDelayLine;

	private int[] rightDelayLine;

	/**
	 * Slot for the next incoming frame; it wraps to 0 just before the write.
	 */
	private int currentDelayLineIndex;

	/**
	 * Leaves the response and delay lines unset, so setImpulseResponse must be called before read.
	 */
	public ConvolutionAudioDataReader(AudioDataReader reader) {
		this.reader = reader;
	}
	
	public ConvolutionAudioDataReader(AudioDataReader reader, double[] impulseResponse) {
		this.reader = reader;
		setImpulseResponse(impulseResponse);
	}
	
	public int read(int[] data) throws IOException {
		int len = reader.read(data);

		if (len == -1) {
			return -1;
		}

		// Stereo
		for (int l = 0, r = 1; l < len; l += 2, r += 2) {
			
			if (currentDelayLineIndex >= impulseResponseLength) { 
				currentDelayLineIndex = 0;
			}
			
			leftDelayLine[currentDelayLineIndex] = data[l];
			rightDelayLine[currentDelayLineIndex] = data[r];
			
			double leftSum = 0;
			double rightSum = 0;
			
			// Convolution: sum of all samples from delay lines multiplied by corresponding impulse response value  
			// The oldest sample, one after the newest, takes the last tap and the newest the first.
			for (int i = currentDelayLineIndex + 1, j = impulseResponseLength - 1; j >= 0; j -= 1) {
				// E.g. with length 3 and the newest frame in slot 1, slots 2, 0, 1 meet taps 2, 1,
				// 0.
				if (i >= impulseResponseLength) i = 0;
				double factor = impulseResponse[j];
				leftSum += factor * leftDelayLine[i];
				rightSum += factor * rightDelayLine[i];
				i++;
			}
			
			currentDelayLineIndex++;
			
			// Sums are truncated toward zero when cast back to int.
			data[l] = (int) leftSum;
			data[r] = (int) rightSum;
		}

		return len;
	}

	public void close() throws IOException {
		reader.close();
	}

	public void stop() {
		reader.stop();
	}

	public void seek(long framePosition) throws IOException {
		reader.seek(framePosition);
	}

	public void setSource(AudioDataReader source) {
		this.reader = source;
	}

	public AudioDataReader getSource() {
		return reader;
	}

	public void setImpulseResponse(double[] impulseResponse) {
		this.impulseResponse = impulseResponse;
		this.impulseResponseLength = impulseResponse.length;
		this.leftDelayLine = new int[impulseResponseLength];
		this.rightDelayLine = new int[impulseResponseLength];
		// The delay lines start zero-filled, so earlier samples don't carry into the new filter.
		this.currentDelayLineIndex = 0;
	}
	
	public double[] getImpulseResponse() {
		return impulseResponse;
	}

}
