// Part of the stand-in sound card for machines without one (see SoundCardMixerProvider); not part of the program.
package org.branero.stubs.soundcard;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The stand-in's capture line. The clock captures frames into the buffer; they are the sound file
 * named by the system property soundcard.capture, converted to the line's format and looped, or
 * silence. Frames not read before the buffer is full are lost, as on a sound card.
 */
class SoundCardTargetLine extends SoundCardLine implements TargetDataLine
{
	/**
	 * Frames read (or lost) since open.
	 */
	private long consumed;
	/**
	 * The capture file in the line's format; null for silence.
	 */
	private byte[] capture;

	SoundCardTargetLine(DataLine.Info info, AudioFormat format)
	{
		super(info, format);
	}
	@Override
	protected long clockLimit()
	{
		return Long.MAX_VALUE;
	}
	@Override
	protected void advance()
	{
		super.advance();
		consumed = Math.max(consumed, clockFrames - bufferFrames);
	}
	@Override
	protected void opened() throws LineUnavailableException
	{
		consumed = 0;
		capture = null;
		String name = System.getProperty("soundcard.capture");
		if (name != null)
		{
			try (AudioInputStream in = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(name))))
			{
				capture = in.readAllBytes();
			}
			catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e)
			{
				throw (LineUnavailableException) new LineUnavailableException("Cannot capture " + name + " as " + format).initCause(e);
			}
			capture = capture.length < frameSize ? null : capture;
		}
	}
	@Override
	protected void closed()
	{
		capture = null;
	}
	/**
	 * Blocks until len bytes are read, or the line is stopped, flushed, drained or closed
	 * meanwhile. On a line that is not running it reads only what is available.
	 */
	@Override
	public synchronized int read(byte[] b, int off, int len)
	{
		checkFrames(len);
		int done = 0;
		int interrupted = interruptions;
		while (open && interrupted == interruptions)
		{
			advance();
			long frames = Math.min(clockFrames - consumed, (len - done) / frameSize);
			for (long i = 0; i < frames; i++, consumed++, done += frameSize)
			{
				if (capture == null)
				{
					Arrays.fill(b, off + done, off + done + frameSize, (byte) 0);
				}
				else
				{
					int frameCount = capture.length / frameSize;
					System.arraycopy(capture, (int) (consumed % frameCount) * frameSize, b, off + done, frameSize);
				}
			}
			if (done == len || !running)
			{
				break;
			}
			waitFrames((len - done) / frameSize);
		}
		return done;
	}
	/**
	 * Nothing to do: only reading empties a capture buffer.
	 */
	@Override
	public void drain()
	{
	}
	@Override
	public synchronized void flush()
	{
		advance();
		consumed = clockFrames;
		interruptions++;
		notifyAll();
	}
	@Override
	public synchronized int available()
	{
		advance();
		return (int) (clockFrames - consumed) * frameSize;
	}
	@Override
	public synchronized boolean isActive()
	{
		return running;
	}
}
