/*
 * Adapts a RecordingAudioDevice's audio file sequences to a Swing combo box model, reading size,
 * elements and selection live from the device on every call instead of holding a copy. Each
 * sequence is wrapped in a FileComboboxItem that is created the first time it is requested and
 * then cached, so one sequence keeps yielding the same item object. A selection made in the combo
 * box is written back to the device as its active sequence. Its device-listener callbacks each
 * turn a sequence event into a CONTENTS_CHANGED notice for the registered list listeners.
 */
package org.branero.devices.recording;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class RecordingAudioDeviceSequenceComboboxModel extends RecordingAudioDeviceAdapter
        implements ComboBoxModel<RecordingAudioDeviceSequenceComboboxModel.FileComboboxItem> {

    private final RecordingAudioDevice device;
    /**
     * Created on the first add; a LinkedHashSet ignores a listener added twice and notifies in
     * order of registration.
     */
    private Collection<ListDataListener> listDataListeners;
    /**
     * Sequence-to-item cache, created on first lookup; entries are only ever added here.
     */
    private Map<AudioFileSequence, FileComboboxItem> sequenceItemMap;
    /**
     * Read once at construction, so the item labels divide frame counts by the format's rate as it
     * was then.
     */
    private final float frameRate;

    public RecordingAudioDeviceSequenceComboboxModel(RecordingAudioDevice device) {
        this.device = device;
        frameRate = device.getAudioFormat().getFrameRate();
    }

    @Override
    public int getSize() {
        return device.getAudioFileSequences().size();
    }

    @Override
    public FileComboboxItem getElementAt(int index) {
        // Indexes by the iteration order of the device's collection, copied anew on each call; an
        // index outside 0..size-1 gives null rather than an exception.
        AudioFileSequence[] array = device.getAudioFileSequences().toArray(new AudioFileSequence[0]);
        int len = array.length;
        if ((index < 0) || (index >= len)) {
            return null;
        }
        AudioFileSequence audioFileSequence = array[index];
        return getFileComboboxItem(audioFileSequence);
    }

    @Override
    public void addListDataListener(ListDataListener listener) {
        if (listDataListeners == null) {
            listDataListeners = new LinkedHashSet<ListDataListener>();
        }
        listDataListeners.add(listener);
    }

    @Override
    public void removeListDataListener(ListDataListener listener) {
        if (listDataListeners == null) {
            return;
        }
        listDataListeners.remove(listener);
    }

    @Override
    public void setSelectedItem(Object item) {
        // With no item created yet, nothing can match, so the call is ignored. Matching uses
        // the cached items' equals, so a null item, as a combo box clearing its selection passes,
        // matches nothing either.
        if (sequenceItemMap == null) {
            return;
        }
        // FileComboboxItem does not override equals, so an entry matches only the very item object
        // the cache handed out; every matching entry activates its sequence.
        Set<Map.Entry<AudioFileSequence, FileComboboxItem>> entrySet = sequenceItemMap.entrySet();
        for (Map.Entry<AudioFileSequence, FileComboboxItem> entry : entrySet) {
            if (entry.getValue().equals(item)) {
                device.setActiveAudioFileSequence(entry.getKey());
            }
        }
    }

    @Override
    public Object getSelectedItem() {
        // Null when the device has no active sequence; otherwise the cached item, so it is the
        // same object getElementAt returned.
        return getFileComboboxItem(device.getActiveAudioFileSequence());
    }

    @Override
    public void audioFileSequenceAdded(AudioFileSequence sequence) {
        fireChange();
    }

    @Override
    public void audioFileSequenceRemoved(AudioFileSequence sequence) {
        fireChange();
    }

    @Override
    public void audioFileSequenceActivated(AudioFileSequence sequence) {
        fireChange();
    }

    @Override
    public void audioFileSequenceUpdated(AudioFileSequence sequence) {
        fireChange();
    }

    @Override
    public void audioFileFrameOffsetChanged(AudioFile audioFile, long newFrameOffset, long oldFrameOffset) {
        fireChange();
    }

    private void fireChange() {
        if (listDataListeners != null) {
            // The whole list counts as changed, so listeners re-read it.
            ListDataEvent event = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize());
            for (ListDataListener listener : listDataListeners) {
                listener.contentsChanged(event);
            }
        }
    }

    /**
     * Returns null for a null sequence, otherwise the cached item, creating and caching it on
     * first request.
     */
    private FileComboboxItem getFileComboboxItem(AudioFileSequence audioFileSequence) {
        if (audioFileSequence == null) {
            return null;
        }
        if (sequenceItemMap == null) {
            sequenceItemMap = new LinkedHashMap<>();
        }
        FileComboboxItem ret = sequenceItemMap.get(audioFileSequence);
        if (ret == null) {
            ret = new FileComboboxItem(audioFileSequence);
            sequenceItemMap.put(audioFileSequence, ret);
        }
        return ret;
    }

    class FileComboboxItem {
        final AudioFileSequence sequence;
        FileComboboxItem(AudioFileSequence sequence) {
            this.sequence = sequence;
        }
        @Override
        public String toString() {
            long frames = sequence.getFrameLength();
            // An unknown length counts as zero frames, so the label shows zero time.
            if (frames == AudioSystem.NOT_SPECIFIED) {
                frames = 0;
            }
            // For example, 96000 frames at 48000 frames per second give 2.0; the cast then drops
            // any fraction, so 2.9 seconds is shown as 2.
            float sec = frames / frameRate;
            return AudioFile.formatTime((long) sec);
        }
    }

}
