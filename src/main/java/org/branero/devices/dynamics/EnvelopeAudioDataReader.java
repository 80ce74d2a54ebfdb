/*
 * Wraps an upstream reader of interleaved stereo int samples. After each read it derives an
 * amplitude envelope per channel with the chosen detection type and stores it in a new array. For
 * each channel it can also write that envelope back over the samples. Frame i occupies data[2i]
 * (left) and data[2i+1] (right). The detector fields (last sample, held envelope, maximum, slope
 * state) persist across reads and are shared by all detection types, so switching type, swapping
 * the source or seeking continues from the old state.
 */
package org.branero.devices.dynamics;

import java.io.IOException;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;

public class EnvelopeAudioDataReader implements AudioDataReaderChainLink {

	public enum EnvelopeDetectionType {
		Peak, RMS, RealLookAhead, Tangent
	}
	
	/**
	 * read checks this on every call, so a change applies from the next block.
	 */
	private EnvelopeDetectionType envelopeDetectionType = EnvelopeDetectionType.RealLookAhead;

	private AudioDataReader reader;

	/**
	 * When true, the caller's left samples are replaced by the left envelope; the envelope array
	 * is filled either way.
	 */
	private boolean leftEnvelopePassThrough;

	private boolean rightEnvelopePassThrough;

	/**
	 * Reallocated at the caller's buffer size on every read, even when the source returns -1, so
	 * it holds only the last block and any entries past the frames read stay zero.
	 */
	private int[] envelope;

	/** Max value in left channel */
	private int leftMax;

	/** Event detector buffers */
	private int leftEnvelope;

	/**
	 * Absolute value of the previous left sample, used to tell rising from non-rising input.
	 */
	private int leftLast;

	/** Max value in right channel */
	private int rightMax;

	/* Event detector buffers */
	private int rightEnvelope;

	private int rightLast;

	/**
	 * Eleven-sample RMS window with midpoint 5: inside a block, slots 0..4 hold the five previous
	 * frames and slots 5..10 hold the current frame and up to five following ones.
	 */
	private int[] leftRmsSampleBuffer = new int[11];

	private int rmsSampleBufferSize = leftRmsSampleBuffer.length;

	private int rmsSampleBufferSizeLessOne = rmsSampleBufferSize - 1;

	private int rmsSampleBufferSizeMidIndex = rmsSampleBufferSize / 2;

	private int[] rightRmsSampleBuffer = new int[rmsSampleBufferSize];

	/**
	 * Frames since the left envelope last followed the signal; zero means the next falling frame
	 * must choose a new slope.
	 */
	private int leftDown;

	private int rightDown;

	/**
	 * Per-frame amount subtracted from each channel's envelope while it decays; set once at the
	 * first falling frame after a peak, then reused.
	 */
	private float rightDecrement;

	private float leftDecrement;

	/**
	 * Running mean of past left slopes (each new slope averaged with the old value), used as the
	 * fallback slope in realLookAhead.
	 */
	private float leftDecrementAverage;

	/**
	 * Running mean of scan distances in realLookAhead; a scan gives up once its distance exceeds
	 * twice this value.
	 */
	private float leftCountAverage;

	private float rightDecrementAverage;

	private float rightCountAverage;
	
	public EnvelopeAudioDataReader(AudioDataReader reader) {
		this.reader = reader;

	}

	/**
	 * Returns the source's -1 unchanged; otherwise the chosen detector processes len/2 whole
	 * frames and the source's count is returned, leaving a trailing odd sample as read.
	 */
	public int read(int[] data) throws IOException {
		envelope = new int[data.length];
		int len = reader.read(data);
		if (len == -1) {
			return len;
		}

		switch(envelopeDetectionType) {
		case RMS:
			rms(data, len);
			break;
		case Tangent:
			tangent(data, len);
			break;
		case RealLookAhead:
			realLookAhead(data, len);
			break;
		case Peak:
		default:
			peak(data, len);
			break;			
		}

		return len;
	}

	/**
	 * Peak detector: the envelope of each channel holds the last local
	 * maximum until the signal itself exceeds it.
	 */
	private void peak(int[] data, int len) {
		// Stereo
		int n = len / 2;

		for (int i = 0; i < n; i++) {
			int l = 2 * i;
			
			// Get peak for left channel
			int left = Math.abs(data[l]);

			// Inc 
			if (left > leftLast) {
				leftMax = Math.max(left, leftMax);
			}
			// Dec
			else {
				// Transfer from Max to Event
				if (leftMax != 0) {
					// On the first non-rising sample after a rise, the upswing's maximum becomes
					// the held level, which can also lower it: samples 1, 5, 3 hold 5, and a later
					// swing 2, 4, 1 outputs 5, 5, 4 because its maximum 4 replaces the held 5.
					leftEnvelope = leftMax;
					leftMax = 0;
				} 
			}

			// Set current envelope value
			int leftEnv = Math.max(left, leftEnvelope);
			
			// Set peak value for the event
			envelope[l] = leftEnv;
			
			// If "passthrough" is enabled -> replace origial data with envelope value 
			if (leftEnvelopePassThrough) {
				data[l] = leftEnv;
			}
			
			leftLast = left;

			// Get peak for right channel
			int r = l + 1;
			// The right channel repeats the same steps with its own state.
			int right = Math.abs(data[r]);

			// Inc 
			if (right > rightLast) {
				rightMax = Math.max(right, rightMax);
			}
			// Dec
			else {
				// Transfer from Max to Event
				if (rightMax != 0) {
					rightEnvelope = rightMax;
					rightMax = 0;
				} 
			}

			// Set current envelope value
			int rightEnv = Math.max(right, rightEnvelope);
			
			// Set peak value for the event
			envelope[r] = rightEnv;
			
			// If "passthrough" is enabled -> replace origial data with envelope value 
			if (rightEnvelopePassThrough) {
				data[r] = rightEnv;
			}
			
			rightLast = right;
		}		
	}

	/**
	 * Computes a centred moving RMS over 11 frames per channel: sqrt(sum of squares / 11),
	 * truncated to int; e.g. eleven samples of 3 give sqrt(99 / 11) = 3.
	 */
	private void rms(int[] data, int len) {
		// Stereo
		int n = len / 2;

		for (int i = 0; i < n; i++) {
			// Left *********************************************************

			// Slide one sample to the left
			System.arraycopy(leftRmsSampleBuffer, 1, leftRmsSampleBuffer, 0, rmsSampleBufferSizeLessOne);

			for (int j = rmsSampleBufferSizeMidIndex, k = i; j < rmsSampleBufferSize; j++, k++) {
				// Frames beyond this block are not read, so near the block end those slots keep
				// the shifted older values.
				if (k < n) {
					leftRmsSampleBuffer[j] = data[2 * k];
				}
			}

			double leftRms = 0;
			for (int j = 0; j < rmsSampleBufferSize; j++) {
				int rmsSample = leftRmsSampleBuffer[j];
				leftRms += rmsSample * rmsSample;
			}

			leftRms /= rmsSampleBufferSize;

			leftRms = Math.sqrt(leftRms);

			int l = 2 * i;
			envelope[l] = (int) leftRms;
			if (leftEnvelopePassThrough) {
				data[l] = (int) leftRms;
			}

			// Right *********************************************************

			// Slide one sample to the left
			System.arraycopy(rightRmsSampleBuffer, 1, rightRmsSampleBuffer, 0, rmsSampleBufferSizeLessOne);

			for (int j = rmsSampleBufferSizeMidIndex, k = i; j < rmsSampleBufferSize; j++, k++) {
				if (k < n) {
					rightRmsSampleBuffer[j] = data[2 * k + 1];
				}
			}

			double rightRms = 0;
			for (int j = 0; j < rmsSampleBufferSize; j++) {
				int rmsSample = rightRmsSampleBuffer[j];
				rightRms += rmsSample * rmsSample;
			}

			rightRms /= rmsSampleBufferSize;

			rightRms = Math.sqrt(rightRms);

			int r = l + 1;
			envelope[r] = (int) rightRms;
			if (rightEnvelopePassThrough) {
				data[r] = (int) rightRms;
			}			
		}
	}

	/**
	 * Follows each rising sample and, once the signal falls, decays linearly with the slope of the
	 * first drop: peak 100 followed by 80 gives decrement 20, so the envelope reads 80, 60, 40,
	 * and so on until a sample resets it.
	 */
	private void tangent(int[] data, int len) {
		int n = len / 2;
		
		for (int i = 0; i < n; i++) {
			int l = 2 * i;
			int left = Math.abs(data[l]);

			// Both tests are needed: a rising sample that is still below the decaying envelope
			// does not reset it.
			if (left >= leftLast && left >= leftEnvelope) {
				leftEnvelope =  leftMax = left;
				leftDown = 0;
			}
			else {
				if (leftDown++ == 0) {
					leftDecrement = (float) leftMax - left;
				}
				leftEnvelope -= leftDecrement;
			}

			int leftEnv = leftEnvelope;
			envelope[l] = leftEnv;
			if (leftEnvelopePassThrough) {
				data[l] = leftEnv;
			}

			leftLast = left;


			int r = l + 1;
			int right = Math.abs(data[r]);

			if (right >= rightLast && right >= rightEnvelope) {
				rightEnvelope =  rightMax = right;
				rightDown = 0;
			}
			else {
				if (rightDown++ == 0) {
					rightDecrement = (float) rightMax - right;
				}
				rightEnvelope -= rightDecrement;
			}

			int rightEnv = rightEnvelope;
			envelope[r] = rightEnv;
			if (rightEnvelopePassThrough) {
				data[r] = rightEnv;
			}

			rightLast = right;
		}		
	}
	
	/**
	 * Uses the same follow-and-decay scheme as tangent, but at the first falling frame it picks
	 * the slope by scanning the rest of the current block.
	 */
	private void realLookAhead(int[] data, int len) {
		int n = len / 2;
		
		for (int i = 0; i < n; i++) {
			int l = 2 * i;
			int left = Math.abs(data[l]);

			if (left >= leftLast && left >= leftEnvelope) {
				leftEnvelope =  leftMax = left;
				leftDown = 0;
			}
			else {
				// Find next peak
				if (leftDown++ == 0) {
					// The initial slope is the drop from the peak; it stays unless the scan below
					// replaces it.
					leftDecrement = (float) leftMax - left;
					int vleftLast = left;
					
					int vleftMax = 0;
					boolean wasupcoming = false;
	
					// Look ahead -> find the next peak
					for (int j = i; j < n; j++) {
						int nextPeak = Math.abs(data[2 * j]);
						
						vleftMax = Math.max(vleftMax, nextPeak);
						
						float count = j - i;
						
						float nextPeakVariance = nextPeak * 0.05f;
						float nextPeakToCurrentPeakDiff = Math.abs(nextPeak - left);
						
						// A rise after the fall arms the match. A later non-rising sample within
						// 5% of its own value from the current sample, at least 3 frames ahead,
						// sets the slope to the gap over the distance: current 100 and a match of
						// 104 at count 4 (5% is 5.2) give 4 / 4 = 1 per frame.
						if (nextPeak > vleftLast) {
							wasupcoming = true;
						}
						else  
						if (wasupcoming && nextPeakToCurrentPeakDiff <= nextPeakVariance && count > 2) {
							// Found!					
							leftDecrement = nextPeakToCurrentPeakDiff / count;
							break;
						} else 
						if (count > leftCountAverage * 2) {
							// Gives up once the distance exceeds twice the running average and
							// divides the gap between the highest sample seen and the current one
							// by the distance.
							leftDecrement = Math.abs(vleftMax - left) / count;
							break;		
						}

						// Each step that neither matches nor gives up pulls the average halfway
						// toward the current distance.
						leftCountAverage = (leftCountAverage + count) / 2;
						
						vleftLast = nextPeak;
					}
					
					// A slope of zero or above 2 falls back to the running average clamped to
					// 0.9..1.9, so an average of 0 yields 0.9 and one of 3 yields 1.9.
					if (leftDecrement == 0 || leftDecrement > 2) {
						leftDecrement = Math.max(Math.min(1.9f, leftDecrementAverage), 0.9f);
					}
					
					leftDecrementAverage = (leftDecrementAverage + leftDecrement) / 2;
				}

				// The compound assignment subtracts in float and truncates to int, so 10 - 0.5 =
				// 9.5 becomes 9 and a fractional slope still drops a positive envelope by a whole
				// unit.
				leftEnvelope -= leftDecrement;
			}

			int leftEnv = leftEnvelope;
			envelope[l] = leftEnv;
			if (leftEnvelopePassThrough) {
				data[l] = leftEnv;
			}

			leftLast = left;


			int r = l + 1;
			int right = Math.abs(data[r]);

			// The right channel runs the identical logic on odd indices with its own state.
			if (right >= rightLast && right >= rightEnvelope) {
				rightEnvelope =  rightMax = right;
				rightDown = 0;
			}
			else {					
				if (rightDown++ == 0) {
					rightDecrement = (float) rightMax - right;
					int vrightLast = right;
					
					int vrightMax = 0;
					boolean wasupcoming = false;
	
					// Look ahead -> find the next peak
					for (int j = i; j < n; j++) {
						int nextPeak = Math.abs(data[2 * j + 1]);
						
						vrightMax = Math.max(vrightMax, nextPeak);
						
						float count = j - i;
						
						float nextPeakVariance = nextPeak * 0.05f;
						float nextPeakToCurrentPeakDiff = Math.abs(nextPeak - right);
						
						if (nextPeak > vrightLast)
							wasupcoming = true;
						else  
						if (wasupcoming && nextPeakToCurrentPeakDiff <= nextPeakVariance && count > 2) {
							// Found!					
							rightDecrement = nextPeakToCurrentPeakDiff / count;
							break;
						} else
						if (count > rightCountAverage * 2) {
							rightDecrement = Math.abs(vrightMax - right) / count;
							break;		
						}
						
						rightCountAverage = (rightCountAverage + count) / 2;
						
						vrightLast = nextPeak;
					}
					
					if (rightDecrement == 0 || rightDecrement > 2) {
						rightDecrement = Math.max(Math.min(1.9f, rightDecrementAverage), 0.9f);
					}
					
					rightDecrementAverage = (rightDecrementAverage + rightDecrement) / 2;
				}
					
				rightEnvelope -= rightDecrement;
			}

			int rightEnv = rightEnvelope;
			envelope[r] = rightEnv;
			if (rightEnvelopePassThrough) {
				data[r] = rightEnv;
			}

			rightLast = right;
		}
	}
	
	@Override
	public void close() throws IOException {
		reader.close();
	}

	@Override
	public void stop() {
		reader.stop();
	}

	@Override
	public void seek(long framePosition) throws IOException {
		// Seeking does not reset the detector, so frames after a jump continue from the old
		// envelope.
		reader.seek(framePosition);
	}

	public void setSource(AudioDataReader source) {
		this.reader = source;
	}

	public AudioDataReader getSource() {
		return reader;
	}

	public int[] getEnvelope() {
		// Returns the array from the most recent read; the next read replaces the field with a new
		// array.
		return envelope;
	}

	public boolean isLeftEnvelopePassThrough() {
		return leftEnvelopePassThrough;
	}

	public void setLeftEnvelopePassThrough(boolean leftEnvelopePassThrough) {
		this.leftEnvelopePassThrough = leftEnvelopePassThrough;
	}

	public boolean isRightEnvelopePassThrough() {
		return rightEnvelopePassThrough;
	}

	public void setRightEnvelopePassThrough(boolean rightEnvelopePassThrough) {
		this.rightEnvelopePassThrough = rightEnvelopePassThrough;
	}

	public EnvelopeDetectionType getEnvelopeDetectionType() {
		return envelopeDetectionType;
	}

	public void setEnvelopeDetectionType(
			EnvelopeDetectionType envelopeDetectionType) {
		this.envelopeDetectionType = envelopeDetectionType;
	}
	
			
}
