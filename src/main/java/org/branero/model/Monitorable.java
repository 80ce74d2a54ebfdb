package org.branero.model;

/**
 * A point in a reader chain whose audio can be listened to. While monitoring is enabled, it keeps
 * a copy of the last block read.
 */
public interface Monitorable {

	/**
	 * @return The last block read while monitoring was enabled, or null before the first one.
	 */
	int[] getMonitorData();

	/**
	 * @return The number of samples of the last read.
	 */
	int getMonitorLength();

	boolean isMonitorEnabled();

	void setMonitorEnabled(boolean monitorEnabled);
}
