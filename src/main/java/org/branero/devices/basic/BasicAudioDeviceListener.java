/*
 * Callback for solo changes of a BasicAudioDevice, given the old and new state.
 */
package org.branero.devices.basic;

public interface BasicAudioDeviceListener {
	public void soloChanged(boolean oldSolo, boolean newSolo);

}
