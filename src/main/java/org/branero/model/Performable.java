package org.branero.model;

import java.io.IOException;
import java.util.Collection;

import org.branero.io.AudioIOException;
import org.branero.io.FrameObserver;

/**
 * Something that runs audio in real time: the playback of a project or a recording.
 */
public interface Performable {

	/**
	 * Starts a run at the given project frame and returns while it runs.
	 */
	void start(long framePosition) throws IOException, AudioIOException;

	/**
	 * Asks the run to end; returns at once.
	 */
	void stop();

	/**
	 * Waits until a stopped run has ended.
	 */
	void joinStopped();

	/**
	 * Stops and releases the lines and readers.
	 */
	void close() throws IOException;

	void seek(long framePosition) throws IOException;

	boolean isRunning();

	boolean isRecording();

	/**
	 * @return The observer that tells which project frame is audible now.
	 */
	FrameObserver getFrameObserver();

	/**
	 * @return The errors of the runs, or null if there were none.
	 */
	Collection<Throwable> getErrors();

	/**
	 * Plays the audio of the given monitor instead of the mix; null plays the mix again.
	 */
	void setPerformanceMonitor(Monitorable monitor);

	void addPerformanceListener(PerformanceListener listener);

	void removePerformanceListener(PerformanceListener listener);
}
