package org.branero.model;

import java.awt.Component;
import java.io.Serializable;

/**
 * Supplies the user interfaces of an audio device. It is persisted with the device, together with
 * its hidden flag.
 *
 * @param <D> The type of the audio device.
 */
public interface UserInterfaceContext<D extends AudioDevice> extends Serializable {

	/**
	 * @return A Swing component showing the given device.
	 */
	Component getComponent(D audioDevice);

	/**
	 * @return The command-line interface of the given device, or null if it has none.
	 */
	CommandLineUserInterface getCommandLineUserInterface(D audioDevice);

	boolean isHidden();

	void setHidden(boolean hidden);

	void addUserInterfaceContextChangeListener(UserInterfaceContextListener listener);

	void removeUserInterfaceContextChangeListener(UserInterfaceContextListener listener);
}
