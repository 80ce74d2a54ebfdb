package org.branero.model;

/**
 * The channel layout of a project or a recording.
 */
public enum AudioChannels {

	Mono(1, '\u2460'),

	Stereo(2, '\u2461');

	private final int channelCount;
	private final char symbol;

	AudioChannels(int channelCount, char symbol) {
		this.channelCount = channelCount;
		this.symbol = symbol;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public char getSymbol() {
		return symbol;
	}

	/**
	 * Switches between mono and stereo. A value added without its own case reaches the default
	 * and throws.
	 */
	public AudioChannels getToggle() {
		switch (this) {
		case Mono:
			return Stereo;
		case Stereo:
			return Mono;
		default:
			throw new IllegalStateException("Type " + this + " is not defined for toggle.");
		}
	}

	/**
	 * @throws IllegalArgumentException for a count other than 1 or 2.
	 */
	public static AudioChannels fromChannelCount(int channelCount) {
		for (AudioChannels channels : values()) {
			if (channels.channelCount == channelCount) {
				return channels;
			}
		}
		throw new IllegalArgumentException("No " + AudioChannels.class.getSimpleName() + " for channel count " + channelCount + ".");
	}
}
