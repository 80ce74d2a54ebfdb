/*
 * Callback contract invoked when the playback or capture mixer changes; handlers may throw
 * line-unavailable or I/O exceptions.
 */
package org.branero.model;

import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

public interface AudioMixerChangeListener {

    public void playbackAudioMixerChanged() throws LineUnavailableException, IOException;
    public void captureAudioMixerChanged() throws LineUnavailableException, IOException;
}
