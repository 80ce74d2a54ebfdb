// Part of the stand-in sound card for machines without one (see SoundCardMixerProvider); not part of the program.
package org.branero.stubs.soundcard;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The stand-in's playback line. Written frames wait in the buffer until the clock has played them;
 * every byte written is appended to the file named by the system property soundcard.playback.
 */
class SoundCardSourceLine extends SoundCardLine implements SourceDataLine
{
	/**
	 * Frames written since open.
	 */
	private long written;
	private OutputStream playbackFile;

	SoundCardSourceLine(DataLine.Info info, AudioFormat format)
	{
		super(info, format);
	}
	@Override
	protected long clockLimit()
	{
		return written;
	}
	@Override
	protected void opened() throws LineUnavailableException
	{
		written = 0;
		String name = System.getProperty("soundcard.playback");
		try
		{
			playbackFile = name == null ? null : new FileOutputStream(name, true);
		}
		catch (IOException e)
		{
			throw (LineUnavailableException) new LineUnavailableException("Cannot open playback file " + name).initCause(e);
		}
	}
	@Override
	protected void closed()
	{
		try
		{
			if (playbackFile != null)
			{
				playbackFile.close();
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
	/**
	 * Blocks until all bytes are in the buffer, or the line is stopped, flushed, drained or
	 * closed meanwhile.
	 */
	@Override
	public synchronized int write(byte[] b, int off, int len)
	{
		checkFrames(len);
		int done = 0;
		int interrupted = interruptions;
		while (open && interrupted == interruptions)
		{
			advance();
			long frames = Math.min(bufferFrames - (written - clockFrames), (len - done) / frameSize);
			if (frames > 0)
			{
				int bytes = (int) frames * frameSize;
				try
				{
					if (playbackFile != null)
					{
						playbackFile.write(b, off + done, bytes);
					}
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
				written += frames;
				done += bytes;
			}
			if (done == len)
			{
				break;
			}
			waitFrames((len - done) / frameSize);
		}
		return done;
	}
	/**
	 * Blocks until the buffer has been played, or the line is stopped, flushed or closed meanwhile.
	 */
	@Override
	public synchronized void drain()
	{
		int interrupted = interruptions;
		while (open && interrupted == interruptions)
		{
			advance();
			if (clockFrames == written)
			{
				break;
			}
			waitFrames(written - clockFrames);
		}
	}
	@Override
	public synchronized void flush()
	{
		advance();
		written = clockFrames;
		interruptions++;
		notifyAll();
	}
	@Override
	public synchronized int available()
	{
		advance();
		return (int) (bufferFrames - (written - clockFrames)) * frameSize;
	}
	@Override
	public synchronized boolean isActive()
	{
		advance();
		return running && clockFrames < written;
	}
}
