package org.branero.io;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Subclasses supply the raw bytes and the AudioFormat. This class turns every 16-bit sample into
 * one int. The AudioType is resolved on the first read and kept, so the format is expected to stay
 * the same for the reader's lifetime.
 */
public abstract class UnifiedAudioDataReader implements AudioDataReader {

	/**
	 * All known AudioFormats and the associated byte array [de]serialization.
	 */
	private static enum AudioType {
		PCM_16_2_BE(			16, 2, true, null),
		PCM_16_2_LE(											16, 2, false, null),
		PCM_16_1_BE(											16, 1, true, null),
		PCM_16_1_LE(											16, 1, false, null),
		PCM_SIGNED_8_2(										8, 2, null, true),
		PCM_UNSIGNED_8_2(									8, 2, null, false),
		PCM_SIGNED_8_1(										8, 1, null, true),
		PCM_UNSIGNED_8_1(									8, 1, null, false);

		final int sampleSizeInBits, channels;
		final Boolean bigEndian, signed;
		
		/**
		 * @param bigEndian Specifies whether this {@code AudioType} is stored in big
		 * endian order. Set to {@code true} for big-endian, {@code false} for
		 * little-endian and {@code null} for endian-independent.
		 * @param signed Specifies whether this {@code AudioType} is signed.
		 * Set to {@code true} for signed, {@code false} for unsigned 
		 * and {@code null} for unspecified signedness.
		 */
		private AudioType(int sampleSizeInBits, int channels, Boolean bigEndian, Boolean signed) {
			this.sampleSizeInBits = sampleSizeInBits;
			this.channels = channels;
			this.bigEndian = bigEndian;
			this.signed = signed;
		}
		
		/**
		 * Determines the equivalent {@code AudioType} for the specified {@code audioFormat}.
		 * @throws IllegalArgumentException if the specified {@code audioFormat} is not supported.
		 */
		public static AudioType fromAudioFormat(AudioFormat audioFormat) {
			// values() iterates in declaration order and the first match wins. A null bigEndian or
			// signed acts as a wildcard, so a less specific entry placed earlier would take
			// formats meant for a later one.
			for (AudioType audioType : AudioType.values()) {
				if (audioType.matches(audioFormat)) {
					return audioType;
				}
			}
			throw new IllegalArgumentException("Unsupported AudioFormat " + audioFormat);
		}

		private boolean matches(AudioFormat audioFormat) {
			if (audioFormat.getChannels() != channels) return false; // OPEN what about multi-channel?
			if (audioFormat.getSampleSizeInBits() != sampleSizeInBits) return false; // TODO does "bits" mean the same as "bytes"? Or do I need to multiply bytes by 8?
			if (bigEndian != null) {
				if (bigEndian) {
					if (!audioFormat.isBigEndian()) return false;
				} else {
					if (audioFormat.isBigEndian()) return false;
				}
			}
			if (signed != null) {
				if (signed) {
					if (!audioFormat.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))
						return false;
				} else {
					if (!audioFormat.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))
						return false;
				}
			}
			return true;
		}
	}

	private AudioType audioType;
	private byte[] bytes;
	private int bytesLength;
		
	@Override
	public final int read(int[] data) throws IOException {
		if (audioType == null) {
			audioType = AudioType.fromAudioFormat(getAudioFormat());
		}
		
		switch(audioType) {
		case PCM_16_2_BE: return readPcm_16_2_be(data);
		case PCM_16_2_LE: return readPcm_16_2_le(data);
		case PCM_16_1_BE: return readPcm_16_1_be(data);
		case PCM_16_1_LE: return readPcm_16_1_le(data);
		// The 8-bit types are accepted by fromAudioFormat but have no reader, so they fail here on
		// the first read, not earlier.
		default:
			throw new IllegalStateException("AutioType " + audioType + " is not supported.");
		}
	}
		
	private int readPcm_16_2_be(int[] data) throws IOException {
		int len = data.length;
		// The byte buffer is reused across reads and only reallocated when the required length
		// changes. Stereo needs two bytes per int.
		if (bytes == null || bytesLength != len*2) {
			// check if odd. We want an even byte array because we have twice as much bytes than ints.
			if (len % 2 == 1) {
				throw new IllegalArgumentException("The data array must have an even dimension. " + len + " is odd.");
			}
			bytesLength = len*2;
			bytes = new byte[bytesLength];
		}

		int readByteCount = read(bytes, 0, bytesLength);
		if (readByteCount == -1)
			return -1;
		
		// Integer division, so a short read of 7 bytes yields 3 samples.
		int ret = readByteCount / 2; // calculate how many ints we read.
		for (int i = 0, n = ret; i < n; i++) {
			// The msb keeps the sign of its byte, while the lsb is masked to 0..255. For example,
			// bytes 0xFF, 0x38 give (-1 << 8) | 0x38 = -200.
			int msb = bytes[2*i];
			int lsb = bytes[2*i + 1];
			data[i] = (msb << 8) | (0xff & lsb);
		}
		return ret;
	}
	
	private int readPcm_16_2_le(int[] data) throws IOException {
		int len = data.length;
		if (bytes == null || bytesLength != len*2) {
			// check if odd. We want an even byte array because we have twice as much bytes than ints.
			if (len % 2 == 1) {
				throw new IllegalArgumentException("The data array must have an even dimension. " + len + " is odd.");
			}
			bytesLength = len*2;
			bytes = new byte[bytesLength];
		}

		int readByteCount = read(bytes, 0, bytesLength);
		if (readByteCount == -1)
			return -1;

		int ret = readByteCount / 2; // calculate how many ints we read.
		for (int i = 0, n = ret; i < n; i++) {
			int lsb = bytes[2*i];
			int msb = bytes[2*i + 1];
			data[i] = (msb << 8) | (0xff & lsb);
		}
		return ret;
	}

	/** 16 bit mono big endian signed */
	private int readPcm_16_1_be(int[] data) throws IOException {
		int len = data.length;
		// Mono writes each sample into two ints, so two bytes fill two ints and the byte length
		// equals the int length. For example, 8 ints need 8 bytes, which hold 4 samples.
		if (bytes == null || bytesLength != len) {
			// check if odd. Each 16 bit sample fills two ints.
			if (len % 2 == 1) {
				throw new IllegalArgumentException("The data array must have an even dimension. " + len + " is odd.");
			}
			bytesLength = len;
			bytes = new byte[bytesLength];
		}

		int readByteCount = read(bytes, 0, bytesLength);
		if (readByteCount == -1)
			return -1;
				
		// twice, because 2 identical channels.
		for (int i = 0, n = readByteCount / 2; i < n; i++) {
			int msb = bytes[2*i];
			int lsb = bytes[2*i + 1];
			int d = (msb << 8) | (0xff & lsb);
			data[2*i] = d;
			data[2*i + 1] = d;
		}
		// Every two bytes become two ints, so the byte count is also the number of ints filled.
		return readByteCount;
	}

	/** 16 bit mono little endian signed */
	private int readPcm_16_1_le(int[] data) throws IOException {
		int len = data.length;
		if (bytes == null || bytesLength != len) {
			// check if odd. Each 16 bit sample fills two ints.
			if (len % 2 == 1) {
				throw new IllegalArgumentException("The data array must have an even dimension. " + len + " is odd.");
			}
			bytesLength = len;
			bytes = new byte[bytesLength];
		}

		int readByteCount = read(bytes, 0, bytesLength);
		if (readByteCount == -1)
			return -1;
				
		// twice, because 2 identical channels.
		for (int i = 0, n = readByteCount / 2; i < n; i++) {
			int lsb = bytes[2*i];
			int msb = bytes[2*i + 1];
			int d = (msb << 8) | (0xff & lsb);
			data[2*i] = d;
			data[2*i + 1] = d;
		}
		return readByteCount;
	}

	@Override
	public void close() throws IOException {
		// Only the buffer is dropped. audioType stays cached.
		bytes = null;
	}
	
	public AudioType getAudioType() {
		return audioType;
	}
	
	/**
	 * A return of -1 is passed straight through by read(int[]).
	 */
	protected abstract int read(byte[] b, int off, int len) throws IOException;
	protected abstract AudioFormat getAudioFormat() throws IOException;
}
