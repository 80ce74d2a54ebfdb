/*
 * Sits in a reader chain, passing interleaved stereo samples through unchanged while measuring
 * per-channel peak levels for meter listeners. The reading thread turns each measurement interval
 * into a LevelEvent and queues it. A low-priority updater thread, started on the first read, polls
 * the frame observer and delivers the newest queued event that playback has reached. The queue is
 * shared by the two threads under its own lock, and the updater runs until stop or close clears
 * its flag.
 */
package org.branero.devices.level;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.FrameObserver;
import org.branero.ui.LevelEvent;
import org.branero.ui.LevelListener;

@Deprecated
public class LevelAudioDataReader implements AudioDataReaderChainLink {

    private AudioDataReader reader;
    /**
     * Interval in milliseconds; it sets both the frames per measurement and the updater's sleep of
     * half this value.
     */
    private int interval = 125;
    private double sampleMaximum;
    private final float frameRate;
    private float leftPeak;
    private float rightPeak;
    private long totalFrameCount;
    private boolean started;

    private int numberOfValuesPerLevelMeasurementAndChannel;
    private FrameObserver frameObserver;

    private Collection<LevelEvent> levelEvents = new LinkedHashSet<LevelEvent>();

    private volatile boolean updaterIsRunning;
    private volatile Collection<LevelListener> listeners;

    /**
     * Static, so the latency average is measured once and then shared by every instance created
     * afterwards.
     */
    private static long averageSystemLatency = 0;
    private static boolean averageSystemLatencyMeasureFinished = false;
    private long systemLatencySum = 0;
    private int averageSystemLatencyMeasureEventCount = 0;

    /**
     * Initializes the LevelAudioDataReader with a custom interval for the
     * measurement of the peak levels.
     * 
     * @param reader
     *            data source
     * @param interval
     *            time in ms over which the peak value is evaluated
     * @param sampleSize
     *            bits per sample (e.g. 16)
     * @param frameRate
     *            in Frames/s
     * @param frameObserver
     *            allows detection of the current position
     */
    public LevelAudioDataReader(AudioDataReader reader, int interval, int sampleSize, float frameRate, FrameObserver frameObserver) {
	this.reader = reader;
	this.interval = interval;
	// Largest positive sample value: for 16 bits, 2 << 14 is 32768, minus 1 gives 32767.
	this.sampleMaximum = (2 << (sampleSize - 2)) - 1;
	this.frameRate = frameRate;
	this.frameObserver = frameObserver;
	calcNumberOfValuesPerLevelMeasurementAndChannel();
    }

    public int read(int[] data) throws IOException {
	// The first read, not construction, starts the meter and the updater thread.
	if (!started) {
	    started = true;
	    fireLevelMeterStart();
	    runLevelListenerUpdateThread();
	}
	int len = reader.read(data);
	// Without listeners the samples pass through unmeasured and the frame count does not advance.
	if (hasListeners()) {
	    if (len != -1) {
		int framesPerMeasurement = numberOfValuesPerLevelMeasurementAndChannel;

		// Samples are taken as left/right pairs, so len counts values and one loop step is one
		// frame.
		for (int l = 0, r = 1, n = len; l < n; l += 2, r += 2) {
		    int left = Math.abs(data[l]);
		    int right = Math.abs(data[r]);

		    leftPeak = Math.max(leftPeak, left);
		    rightPeak = Math.max(rightPeak, right);

		    // The frame that reaches the boundary is counted in the measurement it closes.
		    if (totalFrameCount > 0 && (totalFrameCount % framesPerMeasurement == 0)) {
			float leftPeakDB = (float) Math.log10(leftPeak / sampleMaximum) * 20;
			float rightPeakDB = (float) Math.log10(rightPeak / sampleMaximum) * 20;

			// Maps decibels to a 0..1 meter position: a half-scale peak gives about -6.02 dB,
			// whose square root of 6.02 is about 2.45, so the factor is about 0.755. At -100 dB
			// the factor reaches 0, and lower values, including the negative infinity of a zero
			// peak, are clamped to 0.
			float leftPeakSqrt = leftPeakDB > 0 ? 1 : (float) (1 - Math.sqrt(-leftPeakDB) * 0.1);
			float rightPeakSqrt = rightPeakDB > 0 ? 1 : (float) (1 - Math.sqrt(-rightPeakDB) * 0.1);

			LevelEvent event = new LevelEvent();
			event.setFrame(totalFrameCount);
			event.setSampleMaximum((float) sampleMaximum);

			event.setLeftPeakInDecibel(leftPeakDB);
			event.setRightPeakInDecibel(rightPeakDB);
			event.setLeftPeakSample(leftPeak);
			event.setRightPeakSample(rightPeak);
			event.setLeftPeakSqrtFactor(leftPeakSqrt < 0 ? 0 : leftPeakSqrt);
			event.setRightPeakSqrtFactor(rightPeakSqrt < 0 ? 0 : rightPeakSqrt);
			event.setLeftClip((leftPeak > sampleMaximum));
			event.setRightClip((rightPeak > sampleMaximum));
			addLevelEvent(event);
			leftPeak = 0;
			rightPeak = 0;
		    }
		    totalFrameCount++;
		}
	    }

	}
	if (len == -1) {
	    // At end of stream an event carrying only its frame is queued, so the meter gets a final
	    // update once playback reaches that point.
	    LevelEvent zeroEvent = new LevelEvent();
	    zeroEvent.setFrame(totalFrameCount);
	    addLevelEvent(zeroEvent);
	}
	return len;
    }

    private void addLevelEvent(LevelEvent event) {
	// The flag is set as the updater thread starts, so events produced after stop or close are dropped.
	if (!updaterIsRunning) {
	    return;
	}
	long frame = event.getFrame();

	if (frameObserver != null) {
	    // Difference between the frame just measured and the frame the observer reports as
	    // current; findLevelMeterEvent subtracts it again.
	    long latency = frame - frameObserver.getCurrentFramePosition();
	    event.setFrameLatency(latency);

	    if (!averageSystemLatencyMeasureFinished) {
		systemLatencySum += latency;

		int numberOfAverageLatencyEvents = 10;
		// The counter is compared before it is incremented; once it has reached ten, the sum is
		// divided by ten and stored in the shared average.
		averageSystemLatencyMeasureFinished = averageSystemLatencyMeasureEventCount++ >= numberOfAverageLatencyEvents;

		if (averageSystemLatencyMeasureFinished) {
		    averageSystemLatency = systemLatencySum / numberOfAverageLatencyEvents;
		}
	    }
	}

	synchronized (levelEvents) {
	    levelEvents.add(event);
	}
    }

    private void runLevelListenerUpdateThread() {
	Thread thread = new Thread("LevelListenerUpdateThread") {

	    @Override
	    public void run() {
		while (updaterIsRunning) {
		    fireCurrentLevelEvent();

		    try {
			Thread.sleep(interval / 2);
		    } catch (InterruptedException e) {
			// An interrupt is only printed; the loop keeps running until the flag is cleared.
			e.printStackTrace();
		    }
		}
	    }

	};
	thread.setPriority(Thread.MIN_PRIORITY);
	// Set before the start, so a stop or close that comes first is not undone by the thread.
	updaterIsRunning = true;
	thread.start();
    }

    private void fireCurrentLevelEvent() {
	if (frameObserver == null) {
	    return;
	}

	long observerFramePosition = frameObserver.getCurrentFramePosition();
	LevelEvent timedEvent = findLevelMeterEvent(observerFramePosition);

	if (timedEvent != null) {
	    fireLevelMeterUpdate(timedEvent);
	}
    }

    /**
     * Subtracting the stored latency and adding the average gives the observer position at queuing
     * time plus the average latency. Events are scanned in queue order: each event already due is
     * removed and the last of them returned, and the scan stops at the first one still ahead. With
     * due frames 100 and 200, a pending 300 and current frame 250, the event at 200 is returned,
     * the one at 100 is dropped and 300 stays queued.
     */
    private LevelEvent findLevelMeterEvent(long currentFrame) {

	LevelEvent ret = null;

	synchronized (levelEvents) {

	    for (Iterator<LevelEvent> iter = levelEvents.iterator(); iter.hasNext();) {
		LevelEvent evt = iter.next();
		long frame = evt.getFrame();

		long frameLatency = evt.getFrameLatency();
		frame = frame - frameLatency;
		frame = frame + averageSystemLatency;

		if (frame > currentFrame) {
		    break;
		} else if (frame <= currentFrame) {
		    ret = evt;
		    iter.remove();
		}
	    }

	    return ret;
	}
    }

    public void close() throws IOException {
	reader.close();
	fireLevelMeterClose();
	// Clearing the flag ends the updater loop after its current sleep and makes addLevelEvent
	// discard further events.
	updaterIsRunning = false;
    }

    public void stop() {
	reader.stop();
	fireLevelMeterStop(totalFrameCount);
	updaterIsRunning = false;
    }

    public void seek(long framePosition) throws IOException {
	reader.seek(framePosition);
	// The queue is cleared so events measured before the jump are not shown after it.
	totalFrameCount = framePosition;
	synchronized (levelEvents) {
	    levelEvents.clear();
	}
    }

    public int getInterval() {
	return interval;
    }

    public void setInterval(int interval) {
	this.interval = interval;
	calcNumberOfValuesPerLevelMeasurementAndChannel();
    }

    private void calcNumberOfValuesPerLevelMeasurementAndChannel() {
	// The result must be at least 1, because read() takes the frame count modulo it: 44100
	// frames/s at 125 ms gives 44100 / 8 = 5512.5, truncated to 5512.
	numberOfValuesPerLevelMeasurementAndChannel = (int) (frameRate / (1000f / interval));
    }

    private boolean hasListeners() {
	// Read once: another thread may drop the last listener, setting the field to null.
	Collection<LevelListener> listeners = this.listeners;
	return listeners != null && !listeners.isEmpty();
    }

    private void fireLevelMeterStart() {
	Collection<LevelListener> listeners = this.listeners;
	if (listeners != null) {
	    // Listeners are notified from a copy, so a listener may add or remove listeners while
	    // being notified.
	    for (LevelListener listener : new LinkedHashSet<LevelListener>(listeners)) {
		listener.levelMeterStart();
	    }
	}
    }

    private void fireLevelMeterUpdate(LevelEvent event) {
	Collection<LevelListener> listeners = this.listeners;
	if (listeners != null) {
	    for (LevelListener listener : new LinkedHashSet<LevelListener>(listeners)) {
		listener.levelMeterUpdate(event);
	    }
	}
    }

    private void fireLevelMeterStop(long framePosition) {
	Collection<LevelListener> listeners = this.listeners;
	if (listeners != null) {
	    for (LevelListener listener : new LinkedHashSet<LevelListener>(listeners)) {
		listener.levelMeterStop(framePosition);
	    }
	}
    }

    private void fireLevelMeterClose() {
	Collection<LevelListener> listeners = this.listeners;
	if (listeners != null) {
	    for (LevelListener listener : new LinkedHashSet<LevelListener>(listeners)) {
		listener.levelMeterClose();
	    }
	}
    }

    public void addLevelMeterListener(LevelListener listener) {
	if (listeners == null) {
	    // Copy on write, so the updater thread can copy it while listeners are added or removed.
	    listeners = new CopyOnWriteArraySet<LevelListener>();
	}
	listeners.add(listener);
    }

    public void addLevelMeterListeners(Collection<LevelListener> listeners) {
	if (listeners == null) {
	    return;
	}
	if (this.listeners == null) {
	    this.listeners = new CopyOnWriteArraySet<LevelListener>();
	}
	this.listeners.addAll(listeners);
    }

    public void removeLevelMeterListener(LevelListener listener) {
	if (listeners == null) {
	    return;
	}
	listeners.remove(listener);
	// Dropping the empty set makes hasListeners false, so read() stops measuring.
	if (listeners.isEmpty()) {
	    listeners = null;
	}
    }

    public void removeLevelMeterListeners(Collection<LevelListener> listeners) {
	if (this.listeners == null || listeners == null) {
	    return;
	}
	this.listeners.removeAll(listeners);
	if (this.listeners.isEmpty()) {
	    this.listeners = null;
	}
    }

    @Override
    public void setSource(AudioDataReader source) {
	// Only the upstream reader is replaced; frame count, peaks and queued events are kept.
	this.reader = source;

    }

    @Override
    public AudioDataReader getSource() {
	return reader;
    }

}
