package org.branero.model;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Base class of the user interface contexts. Subclasses create the component and the command-line
 * interface; the command-line interface is created once and kept, the component is created on
 * every call.
 *
 * @param <D> The type of the audio device.
 */
public abstract class AbstractUserInterfaceContext<D extends AudioDevice> implements UserInterfaceContext<D> {
	private static final long serialVersionUID = 1L;

	private boolean hidden;

	private transient Collection<UserInterfaceContextListener> listeners;

	/**
	 * Kept because a command-line interface registers itself on its device when it is created.
	 */
	private transient CommandLineUserInterface commandLineUserInterface;

	protected abstract Component createComponent(D audioDevice);

	/**
	 * @return A new command-line interface for the device, or null if it has none.
	 */
	protected abstract CommandLineUserInterface createCommandLineUserInterface(D audioDevice);

	@Override
	public Component getComponent(D audioDevice) {
		return createComponent(audioDevice);
	}

	@Override
	public CommandLineUserInterface getCommandLineUserInterface(D audioDevice) {
		if (commandLineUserInterface == null) { // lazy
			commandLineUserInterface = createCommandLineUserInterface(audioDevice);
		}
		return commandLineUserInterface;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Fires only on a real change.
	 */
	@Override
	public void setHidden(boolean hidden) {
		final boolean oldHidden = this.hidden;
		this.hidden = hidden;
		if (oldHidden != hidden && listeners != null) {
			for (final UserInterfaceContextListener listener : new LinkedHashSet<UserInterfaceContextListener>(listeners)) {
				listener.hiddenChanged(oldHidden, hidden);
			}
		}
	}

	@Override
	public void addUserInterfaceContextChangeListener(UserInterfaceContextListener listener) {
		if (listeners == null) {
			listeners = new LinkedHashSet<UserInterfaceContextListener>();
		}
		listeners.add(listener);
	}

	@Override
	public void removeUserInterfaceContextChangeListener(UserInterfaceContextListener listener) {
		if (listeners == null) {
			return;
		}
		listeners.remove(listener);
	}
}
