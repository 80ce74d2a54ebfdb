// Part of the stand-in sound card for machines without one (see SoundCardMixerProvider); not part of the program.
package org.branero.stubs.soundcard;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;

/**
 * What the stand-in's playback and capture lines share: the format, the buffer and a clock that
 * counts frames in real time while the line runs.
 */
abstract class SoundCardLine implements DataLine, ControllessLine
{
	/**
	 * Used by open() when neither the caller nor the line info names a format.
	 */
	private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100, 16, 2, true, false);
	private final DataLine.Info info;
	protected AudioFormat format;
	protected int frameSize;
	/**
	 * In frames.
	 */
	protected long bufferFrames;
	protected boolean open;
	protected boolean running;
	/**
	 * Frames played or captured since open, as of clockNanos.
	 */
	protected long clockFrames;
	private long clockNanos;
	/**
	 * Counts stop, flush and close calls, so a blocked read or write knows it must return.
	 */
	protected int interruptions;

	SoundCardLine(DataLine.Info info, AudioFormat format)
	{
		this.info = info;
		this.format = format == null || format.getSampleRate() == AudioSystem.NOT_SPECIFIED ? DEFAULT_FORMAT : format;
	}
	/**
	 * Whether a sound card offers the format's sample rate: 8000 to 192000 Hz, or NOT_SPECIFIED.
	 */
	static boolean isRateSupported(AudioFormat format)
	{
		float rate = format.getSampleRate();
		return rate == AudioSystem.NOT_SPECIFIED || rate >= 8000 && rate <= 192000;
	}
	/**
	 * The frames the clock may not pass (playback cannot play what was not written).
	 */
	protected abstract long clockLimit();
	/**
	 * Called by open, after format and buffer are set.
	 */
	protected abstract void opened() throws LineUnavailableException;
	/**
	 * Called by close.
	 */
	protected abstract void closed();

	/**
	 * Brings the clock up to now.
	 */
	protected void advance()
	{
		long now = System.nanoTime();
		if (running)
		{
			long frames = (long) ((now - clockNanos) * (double) format.getFrameRate() / 1e9);
			clockFrames += frames;
			clockNanos += (long) (frames * 1e9 / format.getFrameRate());
			if (clockFrames >= clockLimit())
			{
				// Underrun: the clock waits for more data.
				clockFrames = clockLimit();
				clockNanos = now;
			}
		}
	}
	/**
	 * Waits on this line for about the time the given number of frames takes, at least 1 ms and at
	 * most half a buffer, so the buffer neither overruns nor runs dry meanwhile.
	 */
	protected void waitFrames(long frames)
	{
		try
		{
			wait(Math.max(1, (long) (Math.min(frames, bufferFrames / 2) * 1000 / format.getFrameRate())));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
	protected void checkFrames(int len)
	{
		if (len % frameSize != 0)
		{
			throw new IllegalArgumentException("Not a whole number of frames: " + len + " bytes");
		}
	}
	@Override
	public void open() throws LineUnavailableException
	{
		open(format, AudioSystem.NOT_SPECIFIED);
	}
	/**
	 * A buffer size of NOT_SPECIFIED gives half a second.
	 */
	public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException
	{
		if (open)
		{
			return;
		}
		if (!info.isFormatSupported(format) || format.getSampleRate() == AudioSystem.NOT_SPECIFIED)
		{
			throw new IllegalArgumentException("Format not supported: " + format);
		}
		if (!isRateSupported(format))
		{
			throw new LineUnavailableException("Sample rate not supported: " + format);
		}
		this.format = format;
		frameSize = format.getFrameSize();
		bufferFrames = bufferSize == AudioSystem.NOT_SPECIFIED ? (long) (format.getFrameRate() / 2) : Math.max(1, bufferSize / frameSize);
		clockFrames = 0;
		running = false;
		opened();
		open = true;
	}
	public void open(AudioFormat format) throws LineUnavailableException
	{
		open(format, AudioSystem.NOT_SPECIFIED);
	}
	@Override
	public synchronized void close()
	{
		if (open)
		{
			open = false;
			running = false;
			interruptions++;
			notifyAll();
			closed();
		}
	}
	@Override
	public synchronized boolean isOpen()
	{
		return open;
	}
	@Override
	public synchronized void start()
	{
		if (open && !running)
		{
			running = true;
			clockNanos = System.nanoTime();
			notifyAll();
		}
	}
	@Override
	public synchronized void stop()
	{
		advance();
		running = false;
		interruptions++;
		notifyAll();
	}
	@Override
	public synchronized boolean isRunning()
	{
		return running;
	}
	@Override
	public synchronized long getLongFramePosition()
	{
		advance();
		return clockFrames;
	}
	@Override
	public int getFramePosition()
	{
		return (int) getLongFramePosition();
	}
	@Override
	public long getMicrosecondPosition()
	{
		return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}
	@Override
	public synchronized AudioFormat getFormat()
	{
		return format;
	}
	@Override
	public synchronized int getBufferSize()
	{
		return (int) bufferFrames * frameSize;
	}
	@Override
	public float getLevel()
	{
		return AudioSystem.NOT_SPECIFIED;
	}
	@Override
	public Line.Info getLineInfo()
	{
		return info;
	}
}
