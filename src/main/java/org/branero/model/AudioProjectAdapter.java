/*
 * Gives every AudioProjectListener callback an empty body, so a subclass can override only the
 * notifications it cares about and silently ignore the others.
 */
package org.branero.model;

import java.io.IOException;

public class AudioProjectAdapter implements AudioProjectListener
{

	public void audioProjectNameChanged(String oldValue, String newValue)
	{
	}
	
	public void audioProjectSampleRateChanged(int oldValue, int newValue)
	{
	}

	public void audioProjectSampleSizeInBitsChanged(int oldValue, int newValue)
	{
	}
	
	public void audioProjectBigEndianChanged(boolean oldValue, boolean newValue)
	{
	}

	public void audioProjectChannelsChanged(AudioChannels oldValue, AudioChannels newValue)
	{
	}

	public void audioTrackAdded(AudioTrack track)
	{
	}

	public void audioTrackRemoved(AudioTrack track)
	{
	}

	public void audioProjectFrameLengthChanged()
	{
	}

	/**
	 * Keeps the interface's throws IOException clause, so an overriding subclass may still throw
	 * it; this empty body itself never throws.
	 */
	public void audioProjectFramePositionChanged(long oldValue, long newValue) throws IOException
	{
	}

	public void audioTrackMoved(AudioTrack track)
	{
	}

	public void audioProjectPathChanged(String oldValue, String newValue)
	{
	}

	public void audioProjectTemplateFileNameChanged(String oldValue, String newValue)
	{
	}

}
