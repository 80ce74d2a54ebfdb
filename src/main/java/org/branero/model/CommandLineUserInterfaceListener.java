package org.branero.model;

/**
 * Notified when the performance display string of a {@link CommandLineUserInterface} changes.
 */
public interface CommandLineUserInterfaceListener {
	void commandLineUserInterfacePerformanceDisplayStringUpdate(CommandLineUserInterface commandLineUserInterface);
}
