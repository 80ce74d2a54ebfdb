package org.branero.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataUtil;
import org.branero.io.AudioIOException;
import org.branero.io.FrameObserver;
import org.branero.io.LimitingAudioDataReader;
import org.branero.io.LineAudioDataWriter;
import org.branero.io.LineFrameObserver;
import org.branero.io.MixingAudioDataReader;
import org.branero.io.SignalGeneratorAudioDataReader;
import org.branero.io.SignalGeneratorAudioDataReader.SignalType;

/**
 * Plays the mix of a project to the playback line of the {@link AudioMixer}'s playback mixer, on a
 * thread of its own. A run ends when it is stopped or at the end of the project, and the same
 * instance can be started again. While a monitor is set and enabled, its audio is played instead
 * of the mix.
 */
public class Playback implements Performable {

	/**
	 * The statuses in the order a run passes them.
	 */
	public enum PlaybackStatus { New, Initialized, Started, Playing, Stopped, Finished }

	protected AudioProject project;
	protected long startFramePosition;

	private volatile PlaybackStatus playbackStatus = PlaybackStatus.New;
	private AudioDataReader reader;
	private LineAudioDataWriter writer;
	private FrameObserver frameObserver;
	private Thread playbackThread;
	private volatile boolean stopRequested;
	private volatile boolean seekRequested;
	private volatile long seekFramePosition;
	private volatile Monitorable performanceMonitor;
	private Collection<Throwable> errors;
	private final Collection<PerformanceListener> performanceListeners = new LinkedHashSet<PerformanceListener>();

	public Playback(AudioProject project) {
		this.project = project;
	}

	/**
	 * Opens the playback line and builds the reader of the mix as the mixdown does: each playback
	 * track's source through its playback chain, mixed, through the master chain and a limiter.
	 * Silence is mixed in, so there is something to play when no track has audio yet. A line and
	 * reader left from before are closed first.
	 */
	protected void initPlayback() throws IOException {
		closePlayback();
		try {
			writer = new LineAudioDataWriter(project.getAudioFormat());
		} catch (AudioIOException e) {
			throw new IOException(e.getMessage(), e);
		}
		frameObserver = new LineFrameObserver(writer.getLine());
		int frameRate = project.getFrameRate();
		int sampleSizeInBits = project.getSampleSizeInBits();
		try {
			Collection<AudioDataReader> readers = new ArrayList<AudioDataReader>();
			for (AudioTrack track : project.getPlaybackTracks()) {
				AudioDataReader sourceReader = track.getSourceAudioDevice().createAudioDataReader(frameRate, sampleSizeInBits, frameObserver);
				// Tracks whose source device yields no reader are left out of the mix.
				if (sourceReader != null) {
					readers.add(track.getPlaybackAudioDeviceChain().createAudioDataReaderChain(sourceReader, frameRate, sampleSizeInBits, frameObserver));
				}
			}
			readers.add(new SignalGeneratorAudioDataReader(sampleSizeInBits, frameRate, SignalType.Silence));
			AudioDataReader masterReader = project.getMasterAudioDeviceChain().createAudioDataReaderChain(new MixingAudioDataReader(readers), frameRate, sampleSizeInBits, frameObserver);
			reader = new LimitingAudioDataReader(masterReader, sampleSizeInBits);
		} catch (IOException e) {
			closePlayback();
			throw e;
		}
		playbackStatus = PlaybackStatus.Initialized;
	}

	/**
	 * The frame observer is kept, so the position where the run ended can still be read.
	 */
	private void closePlayback() throws IOException {
		AudioDataReader reader = this.reader;
		this.reader = null;
		if (reader != null) {
			reader.stop();
			reader.close();
		}
		LineAudioDataWriter writer = this.writer;
		this.writer = null;
		if (writer != null) {
			writer.close();
		}
	}

	/**
	 * Initializes the playback unless a subclass has just done so, and starts the playback thread.
	 */
	@Override
	public void start(long framePosition) throws IOException, AudioIOException {
		if (reader == null) {
			initPlayback();
		}
		startFramePosition = framePosition;
		reader.seek(framePosition);
		frameObserver.setFramePosition(framePosition);
		stopRequested = false;
		seekRequested = false;
		playbackStatus = PlaybackStatus.Started;
		playbackThread = new PlaybackThread();
		playbackThread.start();
	}

	/**
	 * Asks the playback thread to end; what the line still holds is dropped.
	 */
	@Override
	public void stop() {
		stopRequested = true;
	}

	/**
	 * Waits until the playback thread has ended, that is until Finished has been fired.
	 */
	public void join() {
		joinPlaybackThread();
	}

	/**
	 * The same as join: a playback is finished as soon as it is stopped.
	 */
	@Override
	public void joinStopped() {
		joinPlaybackThread();
	}

	private void joinPlaybackThread() {
		Thread thread = playbackThread;
		// A listener called by the playback thread itself must not wait for it.
		if (thread == null || thread == Thread.currentThread()) {
			return;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Stops a run, which then closes the line and reader itself; without a run they are closed
	 * here.
	 */
	@Override
	public void close() throws IOException {
		stop();
		Thread thread = playbackThread;
		if (thread == null || !thread.isAlive()) {
			closePlayback();
		}
	}

	/**
	 * The playback thread moves to the position before its next read.
	 */
	@Override
	public void seek(long framePosition) throws IOException {
		seekFramePosition = framePosition;
		seekRequested = true;
	}

	@Override
	public boolean isRunning() {
		return playbackStatus == PlaybackStatus.Started || playbackStatus == PlaybackStatus.Playing;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public FrameObserver getFrameObserver() {
		return frameObserver;
	}

	protected PlaybackStatus getPlaybackStatus() {
		return playbackStatus;
	}

	protected synchronized void addError(Throwable error) {
		if (errors == null) {
			errors = new ArrayList<Throwable>();
		}
		errors.add(error);
	}

	@Override
	public synchronized Collection<Throwable> getErrors() {
		return errors;
	}

	/**
	 * Enables the given monitor and disables the one set before.
	 */
	@Override
	public void setPerformanceMonitor(Monitorable monitor) {
		Monitorable oldMonitor = performanceMonitor;
		if (oldMonitor != null && oldMonitor != monitor) {
			oldMonitor.setMonitorEnabled(false);
		}
		if (monitor != null) {
			monitor.setMonitorEnabled(true);
		}
		performanceMonitor = monitor;
	}

	/**
	 * Reads blocks of the playback buffer size and writes them to the line, until the run is
	 * stopped, the reader ends or, unless recording, the end of the project is reached.
	 */
	private void play() throws IOException {
		int[] buffer = new int[AudioMixer.getInstance().getPlaybackBufferSizeInSamples()];
		long framePosition = startFramePosition;
		while (!stopRequested) {
			if (seekRequested) {
				seekRequested = false;
				framePosition = seekFramePosition;
				reader.seek(framePosition);
				frameObserver.setFramePosition(framePosition);
			}
			int len = reader.read(buffer);
			if (len < 0) {
				break;
			}
			// A recording goes on past the end of the project.
			if (!isRecording()) {
				// Two interleaved samples per frame
				long remainingSamples = (project.getMaxFrame() - framePosition) * 2;
				if (remainingSamples <= 0) {
					break;
				}
				len = (int) Math.min(len, remainingSamples);
			}
			framePosition += len / 2;
			Monitorable monitor = performanceMonitor;
			if (monitor != null && monitor.isMonitorEnabled()) {
				copyMonitorData(monitor, buffer, len);
			}
			writer.write(buffer, 0, len);
			// The line starts with the first block written.
			if (playbackStatus == PlaybackStatus.Started) {
				playbackStatus = PlaybackStatus.Playing;
			}
			firePlaybackUpdated();
		}
	}

	/**
	 * Replaces the block with the monitor's last block, padded with silence.
	 */
	private static void copyMonitorData(Monitorable monitor, int[] buffer, int len) {
		int[] monitorData = monitor.getMonitorData();
		int monitorLength = 0;
		if (monitorData != null) {
			monitorLength = Math.max(0, Math.min(len, Math.min(monitor.getMonitorLength(), monitorData.length)));
			System.arraycopy(monitorData, 0, buffer, 0, monitorLength);
		}
		Arrays.fill(buffer, monitorLength, len, 0);
	}

	private class PlaybackThread extends Thread {

		PlaybackThread() {
			setName(Playback.class.getSimpleName());
		}

		@Override
		public void run() {
			try {
				firePlaybackStarted();
				play();
			} catch (Throwable e) {
				addError(e);
				e.printStackTrace();
			} finally {
				try {
					if (stopRequested) {
						writer.getLine().flush();
					}
					// Closing the line plays what it still holds.
					closePlayback();
				} catch (IOException e) {
					addError(e);
				}
				playbackStatus = PlaybackStatus.Stopped;
				firePlaybackStopped();
				playbackStatus = PlaybackStatus.Finished;
				firePlaybackFinished();
			}
		}
	}

	/**
	 * Prints the reader chain of the mix.
	 */
	protected void dumpReaderChain() throws IOException {
		System.out.println("Playback reader chain:");
		AudioDataUtil.dumpAudioDataReaderChain(reader, System.out);
	}

	@Override
	public synchronized void addPerformanceListener(PerformanceListener listener) {
		performanceListeners.add(listener);
	}

	@Override
	public synchronized void removePerformanceListener(PerformanceListener listener) {
		performanceListeners.remove(listener);
	}

	/**
	 * A copy, so listeners may remove themselves while being notified.
	 */
	private synchronized Collection<PerformanceListener> getPerformanceListeners() {
		return new ArrayList<PerformanceListener>(performanceListeners);
	}

	protected void firePerformanceStarted() {
		for (PerformanceListener listener : getPerformanceListeners()) {
			listener.performanceStarted();
		}
	}

	protected void firePerformanceUpdated() {
		for (PerformanceListener listener : getPerformanceListeners()) {
			listener.performanceUpdated();
		}
	}

	protected void firePerformanceStopped() {
		for (PerformanceListener listener : getPerformanceListeners()) {
			listener.performanceStopped();
		}
	}

	protected void firePerformanceFinished() {
		for (PerformanceListener listener : getPerformanceListeners()) {
			listener.performanceFinished();
		}
	}

	/**
	 * Called by the playback thread; a subclass that reports its runs itself overrides these.
	 */
	protected void firePlaybackStarted() {
		firePerformanceStarted();
	}

	protected void firePlaybackUpdated() {
		firePerformanceUpdated();
	}

	protected void firePlaybackStopped() {
		firePerformanceStopped();
	}

	protected void firePlaybackFinished() {
		firePerformanceFinished();
	}
}
