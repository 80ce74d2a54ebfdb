package org.branero.model;

/**
 * The command-line view of an audio device: its status token, its help lines and the properties
 * it can change.
 */
public interface CommandLineUserInterface {

	/**
	 * @return The short status of the device, shown in the track list.
	 */
	String getDisplayString();

	/**
	 * @return The live status shown during playback or recording.
	 */
	String getPerformanceDisplayString();

	/**
	 * @return The help lines of the device's properties, each ending with a line separator.
	 */
	String getHelpString();

	/**
	 * @return False if the property is not handled by this interface.
	 */
	boolean modifyAudioDevice(String property, String value) throws Exception;

	void addCommandLineUserInterfaceListener(CommandLineUserInterfaceListener listener);
}
