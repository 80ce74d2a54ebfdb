package org.branero.model;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Base class of the command-line interfaces. It keeps the listeners and formats help lines in the
 * columns of the command-line help.
 */
public abstract class AbstractCommandLineUserInterface implements CommandLineUserInterface {

	private Collection<CommandLineUserInterfaceListener> listeners;

	/**
	 * @return An empty string: devices without a live status show nothing.
	 */
	@Override
	public String getPerformanceDisplayString() {
		return "";
	}

	@Override
	public void addCommandLineUserInterfaceListener(CommandLineUserInterfaceListener listener) {
		if (listeners == null) {
			listeners = new LinkedHashSet<CommandLineUserInterfaceListener>();
		}
		listeners.add(listener);
	}

	/**
	 * Tells the listeners that the performance display string has changed.
	 */
	protected void fireCommandLineUserInterfaceUpdate() {
		if (listeners == null) {
			return;
		}
		for (final CommandLineUserInterfaceListener listener : new LinkedHashSet<CommandLineUserInterfaceListener>(listeners)) {
			listener.commandLineUserInterfacePerformanceDisplayStringUpdate(this);
		}
	}

	/**
	 * @return A help line of a command and its description, ending with a line separator.
	 */
	protected String format(String name, String description) {
		return String.format("    %-25s %s%n", name, description);
	}

	/**
	 * @return A help line of a property, its current value and its description, ending with a
	 * line separator.
	 */
	protected String format(String name, String value, String description) {
		return String.format("    %-25s %-15s %-15s%n", name, value, description);
	}
}
