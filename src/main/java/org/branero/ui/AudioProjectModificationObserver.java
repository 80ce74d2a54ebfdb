/*
 * Tracks whether an audio project has changed since it was last stored, and tells registered
 * listeners about each change. The constructor subscribes this one object to the project, the
 * master device chain, every track, each track's capture and playback chains, every device in
 * those chains and each track's source device. Most change callbacks end in noticeChange, which
 * bumps a counter and notifies listeners. Callbacks that add or remove tracks, devices or a source
 * device first subscribe to or unsubscribe from the affected objects, so later edits on them are
 * counted too. audioProjectStored records the counter, and isModified compares against that
 * record.
 */
package org.branero.ui;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.model.AudioChannels;
import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceChain;
import org.branero.model.AudioDeviceChainListener;
import org.branero.model.AudioDeviceListener;
import org.branero.model.AudioProject;
import org.branero.model.AudioProjectLifecycleListener;
import org.branero.model.AudioProjectListener;
import org.branero.model.AudioTrack;
import org.branero.model.AudioTrackListener;
import org.branero.model.BinaryDataset;
import org.branero.model.BinarySynchronizable;
import org.branero.model.BinarySynchronizationListener;
import org.branero.model.ChainableAudioDevice;
import org.branero.model.ChainableAudioDeviceListener;
import org.branero.model.SourceAudioDevice;
import org.branero.model.UserInterfaceContextListener;

public class AudioProjectModificationObserver
    implements
        AudioProjectListener,
        AudioTrackListener,
        AudioDeviceChainListener,
        AudioDeviceListener,
        UserInterfaceContextListener,
        ChainableAudioDeviceListener,
        AudioProjectLifecycleListener,
        BinarySynchronizationListener
{

    /**
     * The project passed to every listener by noticeChange, whichever object raised the event.
     */
    private final AudioProject audioProject;

    /**
     * Count of changes noticed since construction; it starts at 0 and is only ever incremented.
     */
    private int changeIndex;
    /**
     * Value of changeIndex at the last store event. Both counters start at 0, so a freshly
     * observed project reads as unmodified.
     */
    private int changeIndexOfLastStore;

    /**
     * Created lazily on the first add and null until then, which fire and remove treat as having
     * no listeners. A LinkedHashSet ignores duplicate adds and notifies in insertion order.
     */
    private Collection<AudioProjectModificationObserverListener> listeners;

    public AudioProjectModificationObserver(AudioProject audioProject) {
        this.audioProject = audioProject;
        // Subscription happens in the constructor, so only edits made after construction are
        // counted.
        registerOnAudioProject(audioProject);
    }

    // register

    protected void registerOnAudioProject(AudioProject audioProject) {

        // Subscribes to project and master chain events first, then walks the existing devices and
        // tracks. The lifecycle listener is added last; it is what lets audioProjectStored reset
        // the modified state.
        audioProject.addAudioProjectChangeListener(this);
        audioProject.getMasterAudioDeviceChain().addAudioDeviceChainListener(this);

        // master channel
        for (AudioDevice ad : audioProject.getMasterAudioDeviceChain().getAudioDevices()) {
            registerOnAudioDevice(ad);
        }

        // tracks
        Collection<AudioTrack> audioTracks = audioProject.getAudioTracks();
        for (final AudioTrack at : audioTracks) {
            registerOnAudioTrack(at);
        }

        audioProject.addAudioProjectLifecycleListener(this);
    }

    /**
     * Subscribes to the track itself, to both of its device chains so later device additions and
     * removals are seen, to every device already in them, and to the source device when the track
     * has one; a null source is skipped.
     */
    protected void registerOnAudioTrack(AudioTrack audioTrack) {
        audioTrack.addAudioTrackChangeListener(this);

        // capture device chain
        AudioDeviceChain chain = audioTrack.getCaptureAudioDeviceChain();
        chain.addAudioDeviceChainListener(this);
        for (AudioDevice ad : chain.getAudioDevices()) {
            registerOnAudioDevice(ad);
        }

        // playback device chain
        chain = audioTrack.getPlaybackAudioDeviceChain();
        chain.addAudioDeviceChainListener(this);
        for (AudioDevice ad : chain.getAudioDevices()) {
            registerOnAudioDevice(ad);
        }

        // register source device
        SourceAudioDevice sourceAudioDevice = audioTrack.getSourceAudioDevice();
        if (sourceAudioDevice != null) {
            registerOnAudioDevice(sourceAudioDevice);
        }
    }

    // unregister

    protected void unregisterFromAudioProject(AudioProject audioProject) {
        // Mirror of registerOnAudioProject: each subscription made there is removed here, so the
        // two must be edited together.
        audioProject.removeAudioProjectChangeListener(this);
        audioProject.getMasterAudioDeviceChain().removeAudioDeviceChainListener(this);

        // master channel
        for (AudioDevice ad : audioProject.getMasterAudioDeviceChain().getAudioDevices()) {
            unregisterFromAudioDevice(ad);
        }

        // tracks
        Collection<AudioTrack> audioTracks = audioProject.getAudioTracks();
        for (final AudioTrack at : audioTracks) {
            unregisterFromAudioTrack(at);
        }
        
        audioProject.removeAudioProjectLifecycleListener(this);
    }

    /**
     * Undoes registerOnAudioTrack step for step, including the null check on the source device.
     */
    protected void unregisterFromAudioTrack(AudioTrack audioTrack) {
        audioTrack.removeAudioTrackChangeListener(this);

        // capture device chain
        AudioDeviceChain chain = audioTrack.getCaptureAudioDeviceChain();
        chain.removeAudioDeviceChainListener(this);
        for (AudioDevice ad : chain.getAudioDevices()) {
            unregisterFromAudioDevice(ad);
        }

        // playback device chain
        chain = audioTrack.getPlaybackAudioDeviceChain();
        chain.removeAudioDeviceChainListener(this);
        for (AudioDevice ad : chain.getAudioDevices()) {
            unregisterFromAudioDevice(ad);
        }

        // unregister source device
        SourceAudioDevice sourceAudioDevice = audioTrack.getSourceAudioDevice();
        if (sourceAudioDevice != null) {
            unregisterFromAudioDevice(sourceAudioDevice);
        }
    }

    /**
     * Every device gets the device listener and a listener on its user interface context, which
     * must therefore be non-null. Chainable devices also report enabled changes, and
     * binary-synchronizable ones report binary data changes.
     */
    protected void registerOnAudioDevice(AudioDevice audioDevice) {
        audioDevice.addAudioDeviceListener(this);
        if (audioDevice instanceof ChainableAudioDevice) {
            ((ChainableAudioDevice) audioDevice).addChainableAudioDeviceListener(this);
        }
        if (audioDevice instanceof BinarySynchronizable) {
            ((BinarySynchronizable) audioDevice).addBinarySynchronizationListener(this);
        }
        audioDevice.getUserInterfaceContext().addUserInterfaceContextChangeListener(this);
    }

    /**
     * Removes exactly the listeners registerOnAudioDevice adds, using the same type checks, so any
     * device registered there is also fully unregistered.
     */
    protected void unregisterFromAudioDevice(AudioDevice audioDevice) {
        audioDevice.removeAudioDeviceListener(this);
        if (audioDevice instanceof ChainableAudioDevice) {
            ((ChainableAudioDevice) audioDevice).removeChainableAudioDeviceListener(this);
        }
        if (audioDevice instanceof BinarySynchronizable) {
            ((BinarySynchronizable) audioDevice).removeBinarySynchronizationListener(this);
        }
        audioDevice.getUserInterfaceContext().removeUserInterfaceContextChangeListener(this);
    }

    // fire

    protected void fireProjectModified(AudioProject audioProject) {
        // Listeners must not add or remove listeners from inside audioProjectModified: that would
        // change the set while it is being iterated, which its iterator rejects with
        // ConcurrentModificationException.
        if (listeners != null) {
            for (final AudioProjectModificationObserverListener listener : listeners) {
                listener.audioProjectModified(audioProject);
            }
        }
    }

    // add/remove

    public void addAudioProjectModificationObserverListener(AudioProjectModificationObserverListener listener) {
        if (listeners == null) {
            listeners = new LinkedHashSet<>();
        }
        listeners.add(listener);
    }

    public void removeAudioProjectModificationObserverListener(AudioProjectModificationObserverListener listener) {
        // Removing before any add is a no-op rather than a null dereference.
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    // public access

    public boolean isModified() {
        // Example: three changes make changeIndex 3, and a store sets the record to 3, so this
        // returns false; one more change makes 4 against 3 and it returns true.
        return changeIndex != changeIndexOfLastStore;
    }

    /**
     * Lets callers detect changes by comparing two readings of the counter, independent of stores.
     */
    public int getChangeIndex() {
        return changeIndex;
    }

    /**
     * Every counted change goes through here. The counter is incremented first, so listeners
     * calling isModified or getChangeIndex from the callback already see the new value.
     */
    private void noticeChange() {
        changeIndex++;
        fireProjectModified(audioProject);
    }

    // AudioDeviceListener

    @Override
    public void performanceRelevantAudioDevicePropertyChanged(AudioDevice audioDevice) {
    }

    @Override
    public void persistableAudioDevicePropertyChanged(AudioDevice audioDevice) {
        noticeChange();
    }

    // AudioDeviceChainListener

    @Override
    public void audioDeviceAdded(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
        // Registering before noticeChange means later property edits on the new device are counted
        // as well.
        registerOnAudioDevice(audioDevice);
        noticeChange();
    }

    @Override
    public void audioDeviceRemoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
        // Unsubscribes so that edits on a device that has left its chain are no longer counted.
        unregisterFromAudioDevice(audioDevice);
        noticeChange();
    }

    @Override
    public void audioDeviceMoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain, boolean increment) {
        // Only the order changes, so no subscriptions need to change.
        noticeChange();
    }

    // TrackListener

    @Override
    public void audioTrackNameChanged(AudioTrack audioTrack, String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void audioTrackDescriptionChanged(AudioTrack audioTrack, String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void audioTrackSourceAudioDeviceChanged(AudioTrack audioTrack, SourceAudioDevice oldValue, SourceAudioDevice newValue) {
        // Either side may be null when a track gains or loses its source device. The old device is
        // unsubscribed and the new one subscribed before the change is counted.
        if (oldValue != null) {
            unregisterFromAudioDevice(oldValue);
        }
        if (newValue != null) {
            registerOnAudioDevice(newValue);
        }
        noticeChange();
    }

    /**
     * Recording selection is not counted as a modification, so isModified is unaffected.
     */
    @Override
    public void audioTrackSelectedForRecordingChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
    }

    // AudioProjectListener

    @Override
    public void audioProjectNameChanged(String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void audioProjectPathChanged(String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void audioProjectTemplateFileNameChanged(String oldValue, String newValue) {
        noticeChange();
    }

    @Override
    public void audioProjectSampleRateChanged(int oldValue, int newValue) {
        noticeChange();
    }

    @Override
    public void audioProjectSampleSizeInBitsChanged(int oldValue, int newValue) {
        noticeChange();
    }

    @Override
    public void audioProjectBigEndianChanged(boolean oldValue, boolean newValue) {
        noticeChange();
    }

    @Override
    public void audioProjectChannelsChanged(AudioChannels oldValue, AudioChannels newValue) {
        noticeChange();
    }

    @Override
    public void audioTrackAdded(AudioTrack track) {
        // Subscribes to the whole track subtree (chains, devices, source) before counting.
        registerOnAudioTrack(track);
        noticeChange();
    }

    @Override
    public void audioTrackRemoved(AudioTrack track) {
        // Unsubscribes the whole track subtree, so edits on the removed track are no longer
        // counted.
        unregisterFromAudioTrack(track);
        noticeChange();
    }

    @Override
    public void hiddenChanged(boolean oldValue, boolean newValue) {
        noticeChange();
    }

    // ChainableAudioDeviceListener

    @Override
    public void audioDeviceEnabledChanged(ChainableAudioDevice chainableAudioDevice, boolean oldValue, boolean newValue) {
        noticeChange();
    }

    // AudioProjectListener

    @Override
    public void audioProjectFrameLengthChanged() {
        noticeChange();
    }

    // lifecycle

    @Override
    public void audioProjectOpened(AudioProject audioProject) {
    }

    /**
     * Closing and activating, like opening, neither count as changes nor reset the store record.
     */
    @Override
    public void audioProjectClosed(AudioProject audioProject) {
    }

    @Override
    public void audioProjectActivated(AudioProject audioProject) {
        
    }

    @Override
    public void audioProjectStored(AudioProject audioProject) {
        // Marks the current counter as saved, making isModified false until the next change.
        changeIndexOfLastStore = changeIndex;
    }

    /**
     * Moving the play position is not a modification.
     */
    @Override
    public void audioProjectFramePositionChanged(long oldValue, long newValue) throws IOException {
    }

    @Override
    public void audioTrackHiddenChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
        noticeChange();
    }

    @Override
    public void audioTrackEnabledChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
        noticeChange();
    }

    @Override
    public void audioTrackMoved(AudioTrack track) {
        noticeChange();
    }

    // BinarySynchronizationListener

    @Override
    public void binaryChanged(BinaryDataset binaryDataset) {
        noticeChange();
    }

    public AudioProject getAudioProject() {
        return audioProject;
    }

}
