/*
 * Serializable per-project settings for the recording device, holding the last folder an audio
 * file was added from. It stays null until first set.
 */
package org.branero.devices.recording;

import java.io.Serializable;

public class RecordingAudioDeviceProjectProperties implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String lastAddedAudioFilePath;
	
	String getLastAddedAudioFilePath() {
		return lastAddedAudioFilePath;
	}
	
	void setLastAddedAudioFilePath(String lastAddedAudioFilePath) {
		this.lastAddedAudioFilePath = lastAddedAudioFilePath;
	}
}
