// Part of the stand-in sound card for machines without one (see SoundCardMixerProvider); not part of the program.
package org.branero.stubs.soundcard;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The stand-in sound card's only mixer: every getLine call gives a new playback or capture line,
 * and any number of them may be open at once.
 */
class SoundCardMixer implements Mixer, ControllessLine
{
	static final Mixer.Info INFO = new Mixer.Info("default [stand-in sound card]", "org.branero",
			"Stand-in for a sound card, for machines without one", "1.0") {};
	static final SoundCardMixer INSTANCE = new SoundCardMixer();
	private static final Line.Info MIXER_INFO = new Line.Info(Mixer.class);
	private final DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, formats(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
	private final DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, formats(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	/**
	 * Signed PCM of 8, 16 and 24 bit, mono and stereo, either endianness, at any rate here;
	 * matches() refuses the rates a sound card doesn't offer.
	 */
	private static AudioFormat[] formats()
	{
		List<AudioFormat> ret = new ArrayList<AudioFormat>();
		for (int bits = 8; bits <= 24; bits += 8)
		{
			for (int channels = 1; channels <= 2; channels++)
			{
				for (boolean bigEndian : new boolean[] { false, true })
				{
					ret.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, bits, channels,
							channels * bits / 8, AudioSystem.NOT_SPECIFIED, bigEndian));
				}
			}
		}
		return ret.toArray(new AudioFormat[0]);
	}
	/**
	 * Whether info matches the line info and names no sample rate a sound card doesn't offer.
	 */
	private static boolean matches(Line.Info info, DataLine.Info lineInfo)
	{
		if (info instanceof DataLine.Info)
		{
			for (AudioFormat format : ((DataLine.Info) info).getFormats())
			{
				if (!SoundCardLine.isRateSupported(format))
				{
					return false;
				}
			}
		}
		return info.matches(lineInfo);
	}
	@Override
	public Mixer.Info getMixerInfo()
	{
		return INFO;
	}
	@Override
	public Line.Info[] getSourceLineInfo()
	{
		return new Line.Info[] { sourceInfo };
	}
	@Override
	public Line.Info[] getTargetLineInfo()
	{
		return new Line.Info[] { targetInfo };
	}
	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info)
	{
		return matches(info, sourceInfo) ? getSourceLineInfo() : new Line.Info[0];
	}
	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info)
	{
		return matches(info, targetInfo) ? getTargetLineInfo() : new Line.Info[0];
	}
	@Override
	public boolean isLineSupported(Line.Info info)
	{
		return matches(info, sourceInfo) || matches(info, targetInfo);
	}
	/**
	 * A new line; open() without a format uses the first format of a DataLine.Info asking for one.
	 */
	@Override
	public Line getLine(Line.Info info)
	{
		AudioFormat format = info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0
				? ((DataLine.Info) info).getFormats()[0] : null;
		if (matches(info, sourceInfo))
		{
			return new SoundCardSourceLine(sourceInfo, format);
		}
		if (matches(info, targetInfo))
		{
			return new SoundCardTargetLine(targetInfo, format);
		}
		throw new IllegalArgumentException("Line not supported: " + info);
	}
	@Override
	public int getMaxLines(Line.Info info)
	{
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}
	@Override
	public Line[] getSourceLines()
	{
		return new Line[0];
	}
	@Override
	public Line[] getTargetLines()
	{
		return new Line[0];
	}
	@Override
	public void synchronize(Line[] lines, boolean maintainSync)
	{
		throw new IllegalArgumentException("Synchronization not supported");
	}
	@Override
	public void unsynchronize(Line[] lines)
	{
	}
	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
	{
		return false;
	}
	@Override
	public Line.Info getLineInfo()
	{
		return MIXER_INFO;
	}
	@Override
	public void open()
	{
	}
	@Override
	public void close()
	{
	}
	@Override
	public boolean isOpen()
	{
		return true;
	}
}
