package org.branero.devices.recording;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.model.AudioProject;
import org.branero.model.AudioProjectLifecycleAdapter;

/**
 * 
 * The {@code UnsavedAudioFileAttendant} hangs around a {@link RecordingAudioDevice} object and listens for newly
 * recorded and deleted {@link AudioFile} objects and deleted {@link AudioFileSequence}s. Deleted files and
 * sequences are added to a list of deleted {@link AudioFile} or {@link AudioFileSequence}s and are eventually deleted,
 * when the {@link AudioProject} is saved. If the project is closed without preceeding saving
 * the recorded {@link AudioFile} objects are removed from their parent {@link AudioFileSequence}, if any, and deleted.
 *
 */
public class UnsavedAudioFileAttendant extends AudioProjectLifecycleAdapter {

    private final RecordingAudioDevice device;
    /**
     * Sets ignore duplicate events and keep the order in which items were added.
     */
    private Collection<AudioFileSequence> deletedAudioFileSequences = new LinkedHashSet<>();
    private Collection<AudioFile> deletedAudioFiles = new LinkedHashSet<>();
    private Collection<AudioFile> recordedButUnsavedAudioFiles = new LinkedHashSet<>();

    UnsavedAudioFileAttendant(RecordingAudioDevice device) {
        this.device = device;
        device.addRecordingAudioDeviceListener(new RecordingAudioDeviceAdapter() {
            @Override
            public void newAudioFileAdded(AudioFile audioFile) {
                // Every file the device reports as new counts as unsaved until the next store.
                recordedButUnsavedAudioFiles.add(audioFile);
            }
            @Override
            public void audioFileDeleted(AudioFile audioFile) {
                deletedAudioFiles.add(audioFile);
            }
            @Override
            public void audioFileSequenceDeleted(AudioFileSequence sequence) {
                deletedAudioFileSequences.add(sequence);
            }
        });
    }

    /**
     * After saving any {@link AudioFile} objects that are marked for deletion are deleted from the file system,
     * as well as the {@link AudioFileSequence} objects. The lists of deleted {@link AudioFile} objects,
     * {@link AudioFileSequence} objects and recorded but unsaved {@link AudioFile} objects are emptied.
     * 
     * {@inheritDoc}
     */
    @Override
    public void audioProjectStored(AudioProject audioProject) {
        // Deletions are deferred until the project is stored. Sequences are deleted before
        // individual files.
        for (AudioFileSequence deletableSequence : deletedAudioFileSequences) {
            deletableSequence.delete();
        }
        deletedAudioFileSequences.clear();
        for (AudioFile deletableFile : deletedAudioFiles) {
            deletableFile.delete();
        }
        deletedAudioFiles.clear();
        // Once stored, recorded files belong to the saved project, so a later close must not
        // delete them.
        recordedButUnsavedAudioFiles.clear();
    }

    /**
     * Unsaved, recorded {@link AudioFile} objects are removed from their parent {@link AudioFileSequence}
     * object, if any, marked for deletion and deleted.
     * 
     * {@inheritDoc}
     */
    @Override
    public void audioProjectClosed(AudioProject audioProject) {
        // Each file is first detached from every sequence that holds it, then marked and deleted.
        // This keeps any sequence from referring to a removed file. The sets are not cleared here.
        for (AudioFile recordedButUnsavedAudioFile : recordedButUnsavedAudioFiles) {
            removeAudioFileFromAudioFileSequence(recordedButUnsavedAudioFile);
            recordedButUnsavedAudioFile.markAsDeleted();
            recordedButUnsavedAudioFile.delete();
        }
    }

    /**
     * Checks all sequences of the device and removes the file from each one that contains it.
     */
    private void removeAudioFileFromAudioFileSequence(AudioFile recordedButUnsavedAudioFile) {
        for (AudioFileSequence potentialParent : device.getAudioFileSequences()) {
            if (potentialParent.getAudioFiles().contains(recordedButUnsavedAudioFile)) {
                potentialParent.removeAudioFile(recordedButUnsavedAudioFile);
            }
        }
    }

}
