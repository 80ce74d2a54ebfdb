// Part of the stand-in sound card for machines without one (see SoundCardMixerProvider); not part of the program.
package org.branero.stubs.soundcard;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for a sound card, for machines without one. Registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, it offers one mixer named
 * "default [stand-in sound card]" with a SourceDataLine and a TargetDataLine for signed PCM
 * (8, 16 or 24 bit, mono or stereo, either endianness, sample rates from 8000 to 192000 Hz:
 * getLine, isLineSupported and open refuse other rates). Both lines keep real
 * time, as a sound card does.
 * <ul>
 * <li>System property <code>soundcard.capture</code>: a sound file (any javax.sound reads) that
 * capture lines deliver, converted to the line's format and looped. Unset: silence.</li>
 * <li>System property <code>soundcard.playback</code>: a file to which playback lines append
 * every byte written, as raw PCM in the line's format. Unset: nothing is kept.</li>
 * </ul>
 * The properties are read when a line is opened.
 */
public class SoundCardMixerProvider extends MixerProvider
{
	@Override
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { SoundCardMixer.INFO };
	}
	/**
	 * The stand-in is also the default mixer, so null gives it too.
	 */
	@Override
	public Mixer getMixer(Mixer.Info info)
	{
		if (info != null && info != SoundCardMixer.INFO)
		{
			throw new IllegalArgumentException("Mixer not supported: " + info);
		}
		return SoundCardMixer.INSTANCE;
	}
}
