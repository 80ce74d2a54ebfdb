package org.branero.devices.basic;

import java.io.IOException;
import java.util.Arrays;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;

/**
 * AudioDataReader implementation for BasicAudioDevice.
 */
class BasicDeviceAudioDataReader implements AudioDataReaderChainLink {
	private AudioDataReader reader;
	private float gainFactor;
	private float pan;
	private boolean positive;
	private float absolutePanValue;
	private float panMultiplicator;
	private float panGainMultiplicator;
	private boolean mute;
	private boolean soloBasedMute;

	/**
	 * Constructor.
	 * 
	 * @param reader Source AudioDataReader to decorated.
	 * @param level Level in dB. Calculates the gain factor 
	 * 	to multiply every audio datum with.
	 * @param pan Panorama range -1 to 1.
	 * @param mute If true, no audio is read.
	 * @param soloBasedMute If true, no audio is read. 
	 */
	BasicDeviceAudioDataReader(AudioDataReader reader, float level, 
	float pan, boolean mute, boolean soloBasedMute) {
		this.reader = reader;
		setLevel(level);
		setPan(pan);
		setMute(mute);
		setSoloBasedMute(soloBasedMute);
	}
	
	@Override
	public int read(int[] data) throws IOException {
		// The source is read even when muted so its position keeps advancing. The whole array is
		// then zeroed, and the source's length is returned.
		int len = reader.read(data);
		if(mute || soloBasedMute) {
			Arrays.fill(data, 0);
			return len;
		}
		
		// Attenuate the channel opposite to the pan direction
		if(positive) {
			// Treats data as interleaved stereo: even indices left, odd right. The array length
			// must be even.
			for(int l = 0, r = 1, n = data.length; l < n; l += 2, r += 2) {
				data[l] = (int) (data[l] * 
					panGainMultiplicator);
				data[r] = (int) (data[r] * gainFactor);
			}
		} else {
			for(int l = 0, r = 1, n = data.length; l < n; l += 2, r += 2) {
				data[l] = (int) (data[l] * gainFactor);
				data[r] = (int) (data[r] *
					panGainMultiplicator);
			}
		}
		return len;
	}
	
	/**
	 * Calculate the gain factor to multiply every audio datum with.
	 * 
	 * @param level Given in dB.
	 */
	public void setLevel(float level) {
		// Decibels to amplitude: -6 dB gives 10^-0.3 ≈ 0.501, 0 dB gives 1.0, 6 dB gives ≈ 1.995.
		float exp = level / 20.0f;
		gainFactor = (float) Math.pow(10, exp);
		// Both setters recompute this product. In the constructor, setLevel runs while
		// panMultiplicator is still 0, and setPan then corrects it.
		panGainMultiplicator = panMultiplicator * gainFactor;
	}
	
	public void setPan(float pan) {
		if(pan < -1) pan = -1;
		else if (pan > 1) pan = 1;
		this.pan = pan;
		positive = pan >= 0;
		absolutePanValue = Math.abs(pan);
		// Pan 0.5 gives 0.5: the left channel is scaled by 0.5 × gain and the right by gain. Pan 0
		// scales both channels by gain alone.
		panMultiplicator = 1 - absolutePanValue;
		panGainMultiplicator = panMultiplicator * gainFactor;
	}
	
	public float getPan() {
		return pan;
	}
	
	public void setMute(boolean mute) {
		this.mute = mute;
	}
	
	public boolean isMute() {
		return mute;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
	
	@Override
	public void stop() {
		if(reader != null) 
			reader.stop();
	}
	
	@Override
	public void seek(long framePosition) throws IOException {
		reader.seek(framePosition);
	}
	
	@Override
	public void setSource(AudioDataReader source) {
		reader = source;
	}
	@Override
	public AudioDataReader getSource() {
		return reader;
	}

	public boolean isSoloBasedMute() {
		return soloBasedMute;
	}

	public void setSoloBasedMute(boolean soloBasedMute) {
		this.soloBasedMute = soloBasedMute;
	}
}
