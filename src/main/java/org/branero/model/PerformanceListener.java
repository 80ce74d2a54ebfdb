package org.branero.model;

/**
 * Notified about a run of a {@link Performable}. Every run ends with performanceFinished.
 */
public interface PerformanceListener {

	void performanceStarted();

	/**
	 * Called while running, after each block of audio.
	 */
	void performanceUpdated();

	void performanceStopped();

	void performanceFinished();
}
