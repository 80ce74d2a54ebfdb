/*
 * Presents a recording device as a binary device value that announces a change whenever the device
 * reports a sequence removal, a sequence activation or a file frame offset change. The constructor
 * registers the value on the device it wraps. Additions and updates are ignored.
 */
package org.branero.devices.recording;

import org.branero.model.AudioDeviceValue;
import org.branero.model.BinaryAudioDeviceValue;

public class RecordingAudioDeviceValue extends BinaryAudioDeviceValue implements RecordingAudioDeviceListener {

    public RecordingAudioDeviceValue(RecordingAudioDevice recordingAudioDevice) {
        super(recordingAudioDevice);
        recordingAudioDevice.addRecordingAudioDeviceListener(this);
    }

    /**
     * Copying from a template is a no-op; nothing of the template is taken over.
     */
    @Override
    protected void copy(AudioDeviceValue template) {
    }

    @Override
    public void audioFileSequenceUpdated(AudioFileSequence sequence) {
    }

    @Override
    public void audioFileSequenceRemoved(AudioFileSequence sequence) {
        fireAudioDeviceValueChanged(null, getValueAsString());
    }

    @Override
    public void audioFileSequenceAdded(AudioFileSequence sequence) {
    }

    @Override
    public void audioFileSequenceActivated(AudioFileSequence sequence) {
        fireAudioDeviceValueChanged(null, getValueAsString());
    }

    @Override
    public void audioFileFrameOffsetChanged(AudioFile audioFile, long newFrameOffset, long oldFrameOffset) {
        fireAudioDeviceValueChanged(null, getValueAsString());
    }
}
