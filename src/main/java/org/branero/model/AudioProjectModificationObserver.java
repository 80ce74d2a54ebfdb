/*
 * Tracks whether an audio project has unsaved edits by subscribing itself to the project, the
 * master device chain and its devices, each track with its capture chain, playback chain and
 * source device, and each device's user-interface context and values. Each reported edit raises a
 * counter and notifies registered listeners; a store event copies the counter, and isModified
 * compares the two. Tracks and devices added or removed later are subscribed or unsubscribed as
 * their events arrive, so coverage follows the project's structure. Subscription happens in the
 * constructor, so the project must be fully built first.
 */
package org.branero.model;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;

public class AudioProjectModificationObserver implements AudioProjectChangeListener, AudioTrackChangeListener, AudioDeviceChainListener, AudioDeviceValueChangeListener, UserInterfaceContextChangeListener, ChainableAudioDeviceListener, AudioProjectLifecycleListener {

    private final AudioProject project;
    /**
     * Counts edits seen since construction and only ever increments, so isModified compares for
     * inequality rather than order.
     */
    private int changeIndex;
    /**
     * Value of changeIndex at the last store event; both start at 0, so a fresh observer reports
     * the project as unmodified.
     */
    private int changeIndexOfLastStore;
    /**
     * Created on the first add; the LinkedHashSet notifies in registration order and ignores a
     * listener that is added twice.
     */
    private Collection<AudioProjectModificationObserverListener> listeners;

    /**
     * The observer starts receiving model callbacks from inside this constructor, before the
     * caller holds the reference.
     */
    public AudioProjectModificationObserver(final AudioProject project) {
        this.project = project;
        registerOnProject();
    }

    /**
     * The lifecycle listener is registered last; it delivers the store events that reset the
     * modified state.
     */
    protected void registerOnProject() {
        project.addAudioProjectChangeListener(this);
        project.getMasterAudioDeviceChain().addAudioDeviceChainListener(this);
        for (final AudioDevice audioDevice : project.getMasterAudioDeviceChain().getAudioDevices()) {
            registerOnAudioDevice(audioDevice);
        }
        final Collection<AudioTrack> audioTracks = project.getAudioTracks();
        for (final AudioTrack audioTrack : audioTracks) {
            registerOnAudioTrack(audioTrack);
        }
        project.addAudioProjectLifecycleListener(this);
    }

    /**
     * Must mirror unregisterOnAudioTrack step for step, or a removed track keeps calling back and
     * marking the project modified.
     */
    private void registerOnAudioTrack(final AudioTrack audioTrack) {
        audioTrack.addAudioTrackChangeListener(this);
        AudioDeviceChain audioDeviceChain = audioTrack.getCaptureAudioDeviceChain();
        audioDeviceChain.addAudioDeviceChainListener(this);
        for (final AudioDevice audioDevice : audioDeviceChain.getAudioDevices()) {
            registerOnAudioDevice(audioDevice);
        }
        audioDeviceChain = audioTrack.getPlaybackAudioDeviceChain();
        audioDeviceChain.addAudioDeviceChainListener(this);
        for (final AudioDevice audioDevice : audioDeviceChain.getAudioDevices()) {
            registerOnAudioDevice(audioDevice);
        }
        // The source device sits outside both chains, so it is subscribed separately; a track may
        // have none, and later swaps arrive through sourceAudioDeviceChanged.
        final SourceAudioDevice sourceAudioDevice = audioTrack.getSourceAudioDevice();
        if (sourceAudioDevice != null) {
            registerOnAudioDevice(sourceAudioDevice);
        }
    }

    private void unregisterOnAudioTrack(final AudioTrack audioTrack) {
        audioTrack.removeAudioTrackChangeListener(this);
        AudioDeviceChain audioDeviceChain = audioTrack.getCaptureAudioDeviceChain();
        audioDeviceChain.removeAudioDeviceChainListener(this);
        for (final AudioDevice audioDevice : audioDeviceChain.getAudioDevices()) {
            unregisterOnAudioDevice(audioDevice);
        }
        audioDeviceChain = audioTrack.getPlaybackAudioDeviceChain();
        audioDeviceChain.removeAudioDeviceChainListener(this);
        for (final AudioDevice audioDevice : audioDeviceChain.getAudioDevices()) {
            unregisterOnAudioDevice(audioDevice);
        }
        final SourceAudioDevice sourceAudioDevice = audioTrack.getSourceAudioDevice();
        if (sourceAudioDevice != null) {
            unregisterOnAudioDevice(sourceAudioDevice);
        }
    }

    /**
     * Only chainable devices report enable toggles; every device's user-interface context reports
     * hidden changes, and each of its values reports edits.
     */
    private void registerOnAudioDevice(final AudioDevice audioDevice) {
        if (audioDevice instanceof ChainableAudioDevice) {
            ((ChainableAudioDevice) audioDevice).addChainableAudioDeviceListener(this);
        }
        audioDevice.getUserInterfaceContext().addUserInterfaceContextChangeListener(this);
        final Collection<AudioDeviceValue> audioDeviceValues = audioDevice.getAudioDeviceValues();
        // A device without values returns null here, which is treated like an empty collection.
        if (audioDeviceValues != null) {
            for (final AudioDeviceValue audioDeviceValue : audioDeviceValues) {
                audioDeviceValue.addAudioDeviceValueListener(this);
            }
        }
    }

    private void unregisterOnAudioDevice(final AudioDevice audioDevice) {
        if (audioDevice instanceof ChainableAudioDevice) {
            ((ChainableAudioDevice) audioDevice).removeChainableAudioDeviceListener(this);
        }
        audioDevice.getUserInterfaceContext().removeUserInterfaceContextChangeListener(this);
        final Collection<AudioDeviceValue> audioDeviceValues = audioDevice.getAudioDeviceValues();
        if (audioDeviceValues != null) {
            for (final AudioDeviceValue audioDeviceValue : audioDeviceValues) {
                audioDeviceValue.removeAudioDeviceValueListener(this);
            }
        }
    }

    /**
     * Example: three edits then a store give 3 against 3, so false; one more edit gives 4 against
     * 3, so true.
     */
    public boolean isModified() {
        return changeIndex != changeIndexOfLastStore;
    }

    public int getChangeIndex() {
        return changeIndex;
    }

    /**
     * Listeners receive the project, not this observer, and run synchronously inside the model
     * callback that caused the change.
     */
    private void fireProjectModified() {
        if (listeners != null) {
            for (final AudioProjectModificationObserverListener listener : listeners) {
                listener.audioProjectModified(project);
            }
        }
    }

    public void addAudioProjectModificationObserverListener(final AudioProjectModificationObserverListener listener) {
        if (listeners == null) {
            listeners = new LinkedHashSet<>();
        }
        listeners.add(listener);
    }

    /**
     * Removing before any add does nothing because the set was never created.
     */
    public void removeAudioProjectModificationObserverListener(final AudioProjectModificationObserverListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Every counted edit passes through here, so listeners fire exactly once per edit.
     */
    private void noticeChange() {
        changeIndex++;
        fireProjectModified();
    }

    @Override
    public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void audioDeviceAdded(AudioDevice audioDevice) {
        // The new device is subscribed before counting, so later edits to its values are also
        // tracked.
        registerOnAudioDevice(audioDevice);
        noticeChange();
    }

    @Override
    public void audioDeviceRemoved(AudioDevice audioDevice) {
        // Unsubscribing stops a device that has left the chain from marking the project modified.
        unregisterOnAudioDevice(audioDevice);
        noticeChange();
    }

    @Override
    public void audioDeviceMoved(AudioDevice audioDevice) {
        noticeChange();
    }

    @Override
    public void nameChanged(AudioTrack audioTrack, String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void descriptionChanged(AudioTrack audioTrack, String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void sourceAudioDeviceChanged(AudioTrack audioTrack, SourceAudioDevice oldValue, SourceAudioDevice newValue) {
        // Either side may be null when a source is first set or cleared; the old source is dropped
        // so its later edits no longer count.
        if (oldValue != null) {
            unregisterOnAudioDevice(oldValue);
        }
        if (newValue != null) {
            registerOnAudioDevice(newValue);
        }
        noticeChange();
    }

    /**
     * Changing the recording selection is not counted as a project edit.
     */
    @Override
    public void selectedForRecordingChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
    }

    /**
     * This overload reports the project's own name, unlike the track overload above.
     */
    @Override
    public void nameChanged(String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void projectPathChanged(String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void sampleRateChanged(int oldValue, int newValue) {
        noticeChange();
    }

    @Override
    public void sampleSizeInBitsChanged(int oldValue, int newValue) {
        noticeChange();
    }

    @Override
    public void bigEndianChanged(boolean oldValue, boolean newValue) {
        noticeChange();
    }

    @Override
    public void channelsChanged(AudioChannels oldValue, AudioChannels newValue) {
        noticeChange();
    }

    @Override
    public void audioTrackAdded(AudioTrack track) {
        registerOnAudioTrack(track);
        noticeChange();
    }

    @Override
    public void audioTrackRemoved(AudioTrack track) {
        unregisterOnAudioTrack(track);
        noticeChange();
    }

    /**
     * Hidden toggles reported by a device's user-interface context count as edits.
     */
    @Override
    public void hiddenChanged(UserInterfaceContext userInterfaceContext, boolean oldValue, boolean newValue) {
        noticeChange();
    }

    @Override
    public void enabledChanged(ChainableAudioDevice chainableAudioDevice, boolean oldValue, boolean newValue) {
        noticeChange();
    }

    @Override
    public void frameLengthChanged() {
        noticeChange();
    }

    /**
     * Open, close and activate leave both counters untouched; only a store resets the baseline.
     */
    @Override
    public void audioProjectOpened(AudioProject audioProject) {
    }

    @Override
    public void audioProjectClosed(AudioProject audioProject) {
    }

    @Override
    public void audioProjectActivated(AudioProject audioProject) {
    }

    @Override
    public void audioProjectStored(AudioProject audioProject) {
        // Makes isModified false until the next edit; listeners are not told about this reset.
        changeIndexOfLastStore = changeIndex;
    }

    /**
     * Moving the playback position is not an edit and is ignored.
     */
    @Override
    public void framePositionChanged(long oldValue, long newValue) throws IOException {
    }

    @Override
    public void hiddenChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
        noticeChange();
    }

    @Override
    public void enabledChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
        noticeChange();
    }

    /**
     * Reordering tracks counts as an edit, just like adding or removing one.
     */
    @Override
    public void audioTrackMoved(AudioTrack track) {
        noticeChange();
    }

    /**
     * Command-line interface updates are ignored.
     */
    @Override
    public void commandLineUserInterfaceUpdate(final UserInterfaceContext userInterfaceContext, final Object commandLineUserInterface) {
    }
}
