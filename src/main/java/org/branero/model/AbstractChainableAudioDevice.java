package org.branero.model;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Base class of the chainable devices. It keeps the persisted enabled flag, which is true for a
 * new device, and notifies the chainable device listeners when it changes.
 */
public abstract class AbstractChainableAudioDevice extends AbstractAudioDevice implements ChainableAudioDevice {
	private static final long serialVersionUID = 1L;

	private boolean enabled = true;

	private transient Collection<ChainableAudioDeviceListener> chainableAudioDeviceListeners;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Fires only on a real change.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		final boolean oldEnabled = this.enabled;
		this.enabled = enabled;
		if (oldEnabled != enabled) {
			fireAudioDeviceEnabledChanged(oldEnabled, enabled);
		}
	}

	@Override
	public void addChainableAudioDeviceListener(ChainableAudioDeviceListener listener) {
		if (chainableAudioDeviceListeners == null) {
			chainableAudioDeviceListeners = new LinkedHashSet<ChainableAudioDeviceListener>();
		}
		chainableAudioDeviceListeners.add(listener);
	}

	@Override
	public void removeChainableAudioDeviceListener(ChainableAudioDeviceListener listener) {
		if (chainableAudioDeviceListeners == null) {
			return;
		}
		chainableAudioDeviceListeners.remove(listener);
	}

	private void fireAudioDeviceEnabledChanged(boolean oldValue, boolean newValue) {
		if (chainableAudioDeviceListeners == null) {
			return;
		}
		// Iterates a copy so that listeners can remove themselves while being notified.
		for (final ChainableAudioDeviceListener listener : new LinkedHashSet<ChainableAudioDeviceListener>(chainableAudioDeviceListeners)) {
			listener.audioDeviceEnabledChanged(this, oldValue, newValue);
		}
	}
}
