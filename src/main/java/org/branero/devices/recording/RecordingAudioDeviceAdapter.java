/*
 * Implements every RecordingAudioDeviceListener callback as an empty method, so a subclass
 * overrides only the events it cares about and inherits no-ops for the rest.
 */
package org.branero.devices.recording;

import org.branero.model.AudioChannels;

public class RecordingAudioDeviceAdapter implements RecordingAudioDeviceListener
{
    @Override
    public void audioFileSequenceAdded(AudioFileSequence audioFileSequence)
    {
        
    }

    @Override
    public void audioFileSequenceRemoved(AudioFileSequence audioFileSequence)
    {
        
    }

    @Override
    public void audioFileSequenceActivated(AudioFileSequence audioFileSequence)
    {
        
    }

    @Override
    public void audioFileSequenceUpdated(AudioFileSequence audioFileSequence)
    {
        
    }

    /**
     * The new and old offsets both arrive, so an override can compute the shift from them; this
     * default ignores them.
     */
    @Override
    public void audioFileFrameOffsetChanged(AudioFile audioFile, long newFrameOffset, long oldFrameOffset)
    {
        
    }

    @Override
    public void newAudioFileAdded(AudioFile audioFile)
    {
        
    }

    @Override
    public void audioFileDeleted(AudioFile audioFile)
    {
        
    }

    @Override
    public void audioFileSequenceDeleted(AudioFileSequence audioFileSequence)
    {
        
    }

    @Override
    public void audioChannelsChanged(AudioChannels oldAudioChannels, AudioChannels newAudioChannels)
    {
        
    }

    /**
     * Both the previous and the replacing policy are passed; the default does nothing with either.
     */
    @Override
    public void audioFileSequenceCreationPolicyChanged(AudioFileSequenceCreationPolicy oldPolicy, AudioFileSequenceCreationPolicy newPolicy)
    {
        
    }
}
