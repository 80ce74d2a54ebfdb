/*
 * Coordinates playback and recording for one audio project by holding at most one Performable at a
 * time. That is either the recording performable taken from a track's source device when the track
 * is selected for recording, or a Playback created on start. The manager registers itself as a
 * listener on that performable, copying its progress back into the project's frame position in
 * half-second steps, and it seeks the performable when something else moves the project position.
 * It also tracks which audio device is monitored. It hands the matching Monitorable to the
 * performable, clears monitoring when that device or its track is removed or disabled, and
 * notifies monitor listeners.
 */
package org.branero.model;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.io.AudioIOException;

public class PerformanceManager implements PerformanceListener, ChainableAudioDeviceListener {
    private final AudioProject audioProject;
    private final int frameRate;
    /**
     * Frame count per update step, half the frame rate; the project position is only rewritten
     * when playback crosses a multiple of it.
     */
    private final int updateRate;
    /**
     * The playback or recording performable in use; null when none, and set back to null by
     * performanceFinished, which closePerformable waits for.
     */
    private Performable performable;
    /**
     * Last frame position, rounded down to a multiple of updateRate, that was pushed to the
     * project; used to skip updates within the same step.
     */
    private long lastSecondSynchronizedFramePositionValue;
    /**
     * Lazily created and reset to null when emptied, so null means no listeners.
     */
    private Collection<PerformanceListener> performanceListeners;
    private Collection<PerformanceMonitorListener> performanceMonitorListeners;
    /**
     * Set while this manager writes the project position itself, so its own project listener does
     * not seek the performable back to where it already is.
     */
    private boolean ignoreFramePositionChange;
    private AudioDevice monitoredAudioDevice;
    /**
     * Monitor found in the project for monitoredAudioDevice, or null; compared by identity to
     * decide whether listeners are told of a change.
     */
    private Monitorable currentMonitor;

    public PerformanceManager(AudioProject audioProject) {
        this.audioProject = audioProject;
        frameRate = audioProject.getFrameRate();
        updateRate = frameRate/2;
        init();
    }

    private void init() {
        // One instance is shared by every track, present and added later, so it can be detached
        // again in audioTrackRemoved.
        AudioTrackListener audioTrackChangeListener = new AudioTrackAdapter() {
            @Override
            public void audioTrackSelectedForRecordingChanged(AudioTrack audioTrack, boolean oldValue, boolean newSelectedForRecordingValue) throws IOException, AudioIOException {
                // Selecting a track replaces the current performable with the track's recording
                // one; unselecting just closes it.
                if(newSelectedForRecordingValue) {
                    trackSelectedForRecording(audioTrack);
                } else {
                    closePerformable();
                }
            }

            @Override
            public void audioTrackEnabledChanged(AudioTrack audioTrack, boolean oldValue, boolean enabled) {
                // Disabling a track ends monitoring only when that track's monitor for the
                // monitored device is the one currently in use.
                if(!enabled && monitoredAudioDevice != null) {
                    Monitorable monitor = audioTrack.findMonitor(monitoredAudioDevice);
                    if(monitor != null && monitor.equals(currentMonitor)) {
                        setMonitoredAudioDevice(null);
                    }
                }
            }
        };

        // Registered on each track's playback and capture chains and on the master chain, so
        // removing the monitored device from any of them clears monitoring.
        AudioDeviceChainListener audioDeviceChainListener = new AudioDeviceChainAdapter() {
            @Override
            public void audioDeviceRemoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
                if(audioDevice.equals(monitoredAudioDevice))
                    setMonitoredAudioDevice(null);
            }
        };

        Collection<AudioTrack> audioTracks = audioProject.getAudioTracks();
        for(AudioTrack audioTrack : audioTracks) {
            audioTrack.addAudioTrackChangeListener(audioTrackChangeListener);
            audioTrack.getPlaybackAudioDeviceChain().addAudioDeviceChainListener(audioDeviceChainListener);
            audioTrack.getCaptureAudioDeviceChain().addAudioDeviceChainListener(audioDeviceChainListener);
        }
        audioProject.getMasterAudioDeviceChain().addAudioDeviceChainListener(audioDeviceChainListener);

        audioProject.addAudioProjectChangeListener(new AudioProjectAdapter() {
            @Override
            public void audioTrackAdded(AudioTrack track) {
                track.addAudioTrackChangeListener(audioTrackChangeListener);
                track.getPlaybackAudioDeviceChain().addAudioDeviceChainListener(audioDeviceChainListener);
                track.getCaptureAudioDeviceChain().addAudioDeviceChainListener(audioDeviceChainListener);
            }

            @Override
            public void audioTrackRemoved(AudioTrack track) {
                track.removeAudioTrackChangeListener(audioTrackChangeListener);
                track.getPlaybackAudioDeviceChain().removeAudioDeviceChainListener(audioDeviceChainListener);
                track.getCaptureAudioDeviceChain().removeAudioDeviceChainListener(audioDeviceChainListener);
            }

            @Override
            public void audioProjectFramePositionChanged(long oldValue, long newFramePosition) throws IOException {
                if(ignoreFramePositionChange)
                    return;
                // Seeking is done only for playback; while recording, a moved project position is
                // not passed to the performable.
                if(isRunning() && !isRecording()) {
                    performable.seek(newFramePosition);
                }
            }
        });
        audioProject.addAudioProjectLifecycleListener(new AudioProjectLifecycleAdapter() {
            @Override
            public void audioProjectClosed(AudioProject audioProject) {
                // Closing the project stops a running performance but does not close or clear the
                // performable.
                if(isRunning())
                    stop();
            }
        });
    }

    private void trackSelectedForRecording(AudioTrack track) throws IOException, AudioIOException {
        // The previous performable is shut down first, and closePerformable blocks until it has
        // finished, before the new one is fetched.
        closePerformable();
        SourceAudioDevice sourceAudioDevice = track.getSourceAudioDevice();
        // A missing or non-recordable source leaves the track selected; only an AudioIOException
        // from the device undoes the selection.
        if(sourceAudioDevice == null)
            throw new IllegalStateException("There is no " + SourceAudioDevice.class.getSimpleName() + " set for this " + AudioTrack.class.getSimpleName() + ".");
        if(!sourceAudioDevice.isRecordable())
            throw new IllegalStateException("The "+AudioDevice.class.getSimpleName()+" '"+sourceAudioDevice.getName()+"' is not recordable.");
        try {
            performable = sourceAudioDevice.getPerformable();
            // getPerformable may yield null, in which case no performable is held and a later
            // start falls back to a new Playback.
            if(performable != null)
                addListenersToPerformable();
        } catch (AudioIOException e) {
            // Undo the selection so the track does not stay marked for recording without a
            // performable, then pass the error on.
            track.unselectForRecording();
            throw e;
        }
    }

    public boolean isRecording() {
        return performable != null && performable.isRecording();
    }

    public boolean isRunning() {
        return performable != null && performable.isRunning();
    }

    public void start() throws IOException, AudioIOException {
        // Waits for a previous run of the same performable to stop before it is started again.
        if(performable != null)
            performable.joinStopped();
        // Checked again rather than in an else branch, since the field may have been cleared
        // meanwhile by performanceFinished; a recording performable prepared by
        // trackSelectedForRecording is reused, otherwise a Playback is made.
        if(performable == null) {
            performable = new Playback(audioProject);
            addListenersToPerformable();
        }
        try {
            // Starts at the project's current position, e.g. 0 right after startFromBeginning.
            long framePosition = audioProject.getFramePosition();
            performable.start(framePosition);
        } catch (IOException e) {
            // On failure the performable is stopped and dropped, so the next start makes a fresh
            // Playback even if a recording performable had been prepared.
            stop();
            performable = null;
            throw e;
        } catch (AudioIOException e) {
            stop();
            performable = null;
            throw e;
        }
    }

    private void addListenersToPerformable() {
        // The manager is added first, then each stored listener; listeners added to the manager
        // later reach only the next performable set up here.
        performable.addPerformanceListener(this);
        if(performanceListeners != null) {
            for(PerformanceListener listener : performanceListeners)
                performable.addPerformanceListener(listener);
        }
    }

    public void stop() {
        if(performable != null)
            performable.stop();
    }

    /**
     * The wait ends only when performanceFinished sets the field to null, whether during close or
     * later from another thread; nothing in this method clears it.
     */
    private synchronized void closePerformable() throws IOException {
        if(performable != null) {
            performable.stop();
            performable.close();
            // performanceFinished() clears the performable once it has shut down
            while(performable != null)
                Thread.yield();
        }
    }

    public void toggleStart() throws IOException, AudioIOException {
        // Starts when nothing is running; otherwise stops and waits, keeping the performable so
        // the next toggle restarts it from the project position.
        if(performable == null || !performable.isRunning()) {
            start();
        } else {
            performable.stop();
            performable.joinStopped();
        }
    }

    public void startFromBeginning() throws IOException, AudioIOException {
        // Stopping and waiting first means the move to 0 below is not seeked into a running
        // performable by the project listener.
        if(performable != null && performable.isRunning()) {
            performable.stop();
            performable.joinStopped();
        }
        audioProject.setFramePosition(0L);
        start();
    }

    private void updateFramePosition() {
        if(performable != null) {
            long currentFramePosition = performable.getFrameObserver().getCurrentFramePosition();
            // Round down to a multiple of updateRate: with a frame rate of 44100, updateRate is
            // 22050 and position 50000 gives 44100, so the project is updated about twice per
            // second.
            long newSecondSynchronizedFramePositionValue = currentFramePosition/updateRate;
            newSecondSynchronizedFramePositionValue *= updateRate;
            if(lastSecondSynchronizedFramePositionValue != newSecondSynchronizedFramePositionValue) {
                lastSecondSynchronizedFramePositionValue = newSecondSynchronizedFramePositionValue;
                // The exact position, not the rounded one, is written to the project.
                try {
                    ignoreFramePositionChange = true;
                    audioProject.setFramePosition(currentFramePosition);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } finally {
                    // Reset in finally so a failed write does not leave later project position
                    // changes ignored.
                    ignoreFramePositionChange = false;
                }
            }
        }
    }

    @Override
    public void performanceStarted() {
        // Reapplies the current device so a newly started performable receives the monitor; if
        // findMonitor returns the same object, no change event fires.
        setMonitoredAudioDevice(monitoredAudioDevice);
    }

    @Override
    public void performanceUpdated() {
        updateFramePosition();
    }

    @Override
    public void performanceStopped() {
        // Stopping also records the final position, still only if it falls in a new update step.
        updateFramePosition();
    }

    @Override
    public void performanceFinished() {
        // Clearing this field is what releases the wait in closePerformable.
        performable = null;
    }

    /**
     * Returns null when no performable is held, including after performanceFinished has cleared
     * it.
     */
    public Collection<Throwable> getLastPerformanceErrors() {
        if(performable != null)
            return performable.getErrors();
        return null;
    }

    public void addPerformanceListener(PerformanceListener listener) {
        // A LinkedHashSet ignores a listener added twice and keeps registration order.
        if(performanceListeners == null)
            performanceListeners = new LinkedHashSet<PerformanceListener>();
        performanceListeners.add(listener);
    }

    public void removePerformanceListener(PerformanceListener listener) {
        if(performanceListeners == null)
            return;
        performanceListeners.remove(listener);
        if(performanceListeners.isEmpty())
            performanceListeners = null;
    }

    public void addPerformanceMonitorListener(PerformanceMonitorListener listener) {
        if(performanceMonitorListeners == null)
            performanceMonitorListeners = new LinkedHashSet<PerformanceMonitorListener>();
        performanceMonitorListeners.add(listener);
    }

    public void removePerformanceMonitorListener(PerformanceMonitorListener listener) {
        if(performanceMonitorListeners == null)
            return;
        performanceMonitorListeners.remove(listener);
        if(performanceMonitorListeners.isEmpty())
            performanceMonitorListeners = null;
    }

    /**
     * Passing null ends monitoring; the monitor is pushed to the current performable if there is
     * one, otherwise performanceStarted hands it to the next one.
     */
    public void setMonitoredAudioDevice(AudioDevice device) {
        AudioDevice oldDevice = monitoredAudioDevice;
        monitoredAudioDevice = device;
        Monitorable oldMonitor = currentMonitor;
        Monitorable monitor = null;
        if(device != null)
            monitor = audioProject.findMonitor(device);
        if(performable != null) {
            performable.setPerformanceMonitor(monitor);
        }
        currentMonitor = monitor;
        // The manager listens to a chainable device so that disabling it clears monitoring; the
        // old device is detached only when it differs, since passing the same device keeps it
        // monitored.
        if(device instanceof ChainableAudioDevice)
            ((ChainableAudioDevice)device).addChainableAudioDeviceListener(this);
        if(oldDevice instanceof ChainableAudioDevice && oldDevice != device)
            ((ChainableAudioDevice)oldDevice).removeChainableAudioDeviceListener(this);

        // Listeners hear only real changes, compared by identity; reapplying the same device with
        // the same monitor fires nothing.
        if(oldDevice != device || oldMonitor != monitor)
            firePerformanceMonitorChanged(oldMonitor, oldDevice, monitor, device);
    }

    public AudioDevice getMonitoredAudioDevice() {
        return monitoredAudioDevice;
    }

    @Override
    public void audioDeviceEnabledChanged(ChainableAudioDevice chainableAudioDevice, boolean oldValue, boolean enabled) {
        // Enabled changes of any device other than the monitored one are ignored.
        if(!enabled && chainableAudioDevice.equals(monitoredAudioDevice)) {
            setMonitoredAudioDevice(null);
        }
    }

    protected void firePerformanceMonitorChanged(Monitorable oldMonitor, AudioDevice oldDevice, Monitorable newMonitor, AudioDevice newDevice) {
        if(performanceMonitorListeners == null)
            return;
        // A copy is iterated so a listener may add or remove listeners inside its callback.
        for(PerformanceMonitorListener performanceMonitorListener : new LinkedHashSet<PerformanceMonitorListener>(performanceMonitorListeners)) {
            performanceMonitorListener.performanceMonitorChanged(oldMonitor, oldDevice, newMonitor, newDevice);
        }
    }
}
