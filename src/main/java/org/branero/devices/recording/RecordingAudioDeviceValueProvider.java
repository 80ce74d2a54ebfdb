/*
 * Builds the set of controllable values for one recording device: two enum settings that write
 * straight back to the device, a run of named operations that act on its audio file sequences, a
 * read-only listing of those sequences and a RecordingAudioDeviceValue. The two enum values are
 * made in the constructor, and the rest are made on the first getAudioDeviceValues call, which
 * caches the set. Each operation's change listener turns that value's string into one or more
 * device calls. The provider also listens to the device, and each sequence or frame offset event
 * rebuilds the listing text once that listing exists.
 */
package org.branero.devices.recording;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.branero.model.AudioChannels;
import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceValue;
import org.branero.model.AudioDeviceValueChangeListener;
import org.branero.model.AudioTrack;
import org.branero.model.EnumAudioDeviceValue;
import org.branero.model.InformationAudioDeviceValue;
import org.branero.model.OperationAudioDeviceValue;
import org.branero.model.SourceAudioDevice;

public class RecordingAudioDeviceValueProvider implements RecordingAudioDeviceListener {
    private final RecordingAudioDevice recordingAudioDevice;
    /**
     * Stays null until getAudioDeviceValues runs, so device events that arrive earlier leave no
     * listing to refresh.
     */
    private InformationAudioDeviceValue showFilesInformationValue;
    private final EnumAudioDeviceValue<AudioChannels> channelsValue;
    private final EnumAudioDeviceValue<RecordingAudioDevice.AudioFileSequenceCreationPolicy> audioDataSequenceCreationPolicyValue;
    /**
     * Cache of the built set; null means not yet built. LinkedHashSet keeps insertion order, so
     * callers see the values in the order they are added below.
     */
    private Collection<AudioDeviceValue> values;

    public RecordingAudioDeviceValueProvider(final RecordingAudioDevice recordingAudioDevice) {
        this.recordingAudioDevice = recordingAudioDevice;
        // Registering before the values exist works because every callback only refreshes the
        // listing, and that refresh is guarded against the null field.
        recordingAudioDevice.addRecordingAudioDeviceListener(this);

        // Starts from the device's current channel setting. The empty-string prefix turns the
        // constant's symbol into a String, whatever type getSymbol returns.
        channelsValue = new EnumAudioDeviceValue<AudioChannels>(recordingAudioDevice, "AudioChannels", recordingAudioDevice.getAudioChannels(), AudioChannels.class, AudioChannels.values()) {
            @Override
            public String toString() {
                return "" + getValue().getSymbol();
            }
        };
        // The old and new strings are ignored; the current enum value is read and pushed to the
        // device, so the device setting follows every change.
        channelsValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                recordingAudioDevice.setAudioChannels(channelsValue.getValue());
            }
        });

        // Same pattern as the channels value: it is seeded from the device, rendered by its symbol
        // and written back on each change.
        audioDataSequenceCreationPolicyValue = new EnumAudioDeviceValue<RecordingAudioDevice.AudioFileSequenceCreationPolicy>(recordingAudioDevice, "SequenceCreationPolicy", recordingAudioDevice.getSequenceCreationPolicy(), RecordingAudioDevice.AudioFileSequenceCreationPolicy.class, RecordingAudioDevice.AudioFileSequenceCreationPolicy.values()) {
            @Override
            public String toString() {
                return "" + getValue().getSymbol();
            }
        };
        audioDataSequenceCreationPolicyValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                recordingAudioDevice.setSequenceCreationPolicy(audioDataSequenceCreationPolicyValue.getValue());
            }
        });
    }

    /**
     * The first call creates every remaining value and attaches its listener; later calls return
     * the same collection, so no listener is attached twice.
     */
    Collection<AudioDeviceValue> getAudioDeviceValues() {
        if (values != null) {
            return values;
        }

        values = new LinkedHashSet<AudioDeviceValue>();

        values.add(channelsValue);
        values.add(audioDataSequenceCreationPolicyValue);

        // The second argument is the value's name. Angle-bracket placeholders in later names mark
        // the argument that the operation reads from its own string value.
        final OperationAudioDeviceValue selectPreviousAudioFileOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "<") {
            @Override
            public String toString() {
                return "Activate the previous audio file of the selected track.";
            }
        };
        selectPreviousAudioFileOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                recordingAudioDevice.setPreviousAudioFileSequenceActive();
            }
        });
        values.add(selectPreviousAudioFileOperationValue);

        final OperationAudioDeviceValue selectNextAudioFileOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, ">") {
            @Override
            public String toString() {
                return "Activate the next audio file of the selected track.";
            }
        };
        selectNextAudioFileOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                recordingAudioDevice.setNextAudioFileSequenceActive();
            }
        });
        values.add(selectNextAudioFileOperationValue);

        final OperationAudioDeviceValue addFilenameOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "AddFile <filename>") {
            @Override
            public String toString() {
                return "Add the <filename> to the selected track.";
            }
        };
        addFilenameOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                // The operation's current string is taken as the file name. The new file belongs
                // to the device's associated track, and the sequence that addAudioFile returns is
                // made active right away.
                String filename = addFilenameOperationValue.getValueAsString();
                AudioFile audioFile = new AudioFile(recordingAudioDevice.getAssociatedAudioTrack(), filename);
                AudioFileSequence sequence = recordingAudioDevice.addAudioFile(audioFile);
                recordingAudioDevice.setActiveAudioFileSequence(sequence);
            }
        });
        values.add(addFilenameOperationValue);
        
        final OperationAudioDeviceValue deleteFilenameOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "RemoveFile <filename>") {
            @Override
            public String toString() {
                return "Remove the <filename> from the selected track and the file system.";
            }
        };
        deleteFilenameOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                String filename = deleteFilenameOperationValue.getValueAsString();
                // Finding and deleting the file by name is left entirely to the device.
                recordingAudioDevice.deleteAudioFile(filename);
            }
        });
        values.add(deleteFilenameOperationValue);

        final OperationAudioDeviceValue latencyOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "Latency <frames>") {
            @Override
            public String toString() {
                return "Set the latency for the selected audio file of the selected track to <frames>.";
            }
        };
        latencyOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                // The string is read as a frame count with surrounding whitespace trimmed, so "
                // 512 " gives 512. A non-numeric string makes parseLong throw
                // NumberFormatException out of the listener.
                String position = latencyOperationValue.getValueAsString();
                long latency = Long.parseLong(position.trim());
                AudioFileSequence activeAudioFileSequence = recordingAudioDevice.getActiveAudioFileSequence();
                activeAudioFileSequence.setLatencyFrameOffset(latency);
            }
        });
        values.add(latencyOperationValue);

        final OperationAudioDeviceValue deleteActiveFileOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "RemoveActiveFile") {
            @Override
            public String toString() {
                return "Remove the active audio file from the selected track and the file system.";
            }
        };
        deleteActiveFileOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                // After the deletion, the latest remaining sequence is made active in its place.
                recordingAudioDevice.deleteActiveAudioFileSequence();
                recordingAudioDevice.setLatestAudioFileSequenceActive();
            }
        });
        values.add(deleteActiveFileOperationValue);

        final OperationAudioDeviceValue moveActiveFileOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "MoveFile <number>") {
            @Override
            public String toString() {
                return "Move the active audio file from the selected track to track <number>.";
            }
        };
        moveActiveFileOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                // The number is read through the listener's audioDeviceValue argument and is not
                // trimmed, so "2" is accepted but " 2" throws NumberFormatException.
                int targetNumber = Integer.parseInt(audioDeviceValue.getValueAsString());
                moveActiveAudioFileToTrackWithNumber(targetNumber);
            }
        });
        values.add(moveActiveFileOperationValue);

        final OperationAudioDeviceValue convertFileOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "ConvertFile") {
            @Override
            public String toString() {
                return "Converts the audio format of the active audio data sequence of the selected track to the track's current audio format and the raw file format.";
            }
        };
        convertFileOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                convertActiveFile();
            }
        });
        values.add(convertFileOperationValue);

        final OperationAudioDeviceValue incrementAudibleFileFrameOffsetOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "IncrementFrameOffset") {
            @Override
            public String toString() {
                return "Increments the frame offset of the audible file at the current frame position.";
            }
        };
        incrementAudibleFileFrameOffsetOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                // The device decides which file is audible at the current frame position and
                // shifts that file's offset; the decrement operation below works the same way.
                recordingAudioDevice.incrementAudibleFileFrameOffset();
            }
        });
        values.add(incrementAudibleFileFrameOffsetOperationValue);

        final OperationAudioDeviceValue decrementAudibleFileFrameOffsetOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "DecrementFrameOffset") {
            @Override
            public String toString() {
                return "Decrements the frame offset of the audible file at the current frame position.";
            }
        };
        decrementAudibleFileFrameOffsetOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                recordingAudioDevice.decrementAudibleFileFrameOffset();
            }
        });
        values.add(decrementAudibleFileFrameOffsetOperationValue);

        final OperationAudioDeviceValue removeUnusedSequencesOperationValue = new OperationAudioDeviceValue(recordingAudioDevice, "RemoveUnused") {
            @Override
            public String toString() {
                return "Removes all audio data sequences and files, that are not marked as the active sequence of a track.";
            }
        };
        removeUnusedSequencesOperationValue.addAudioDeviceValueListener(new AudioDeviceValueChangeListener() {
            public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue) {
                // Which sequences count as unused is decided by the device.
                deleteUnusedAudioFileSequences();
            }
        });
        values.add(removeUnusedSequencesOperationValue);

        // Created last, holding the text for the sequences present now; from here on the listener
        // callbacks keep it in step with the device.
        showFilesInformationValue = new InformationAudioDeviceValue(recordingAudioDevice, "ShowFiles", createAudioFileSequenceStringRepresentation());
        values.add(showFilesInformationValue);

        // A new RecordingAudioDeviceValue registers itself on the device in its own constructor.
        values.add(new RecordingAudioDeviceValue(recordingAudioDevice));

        return values;
    }

    /**
     * Converts the files of the active sequence one by one to the device's current audio format.
     * An IOException is rethrown unchecked, so files after the one that failed stay unconverted.
     */
    private void convertActiveFile() {
        final AudioFileSequence activeAudioFileSequence = recordingAudioDevice.getActiveAudioFileSequence();
        for (AudioFile audioFile : activeAudioFileSequence.getAudioFiles()) {
            try {
                audioFile.convert(recordingAudioDevice.getAudioFormat());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void moveActiveAudioFileToTrackWithNumber(int targetNumber) {
        // The array follows the iteration order of getAudioTracks, and that order defines the
        // track numbers used below.
        final AudioTrack[] allTracks = recordingAudioDevice.getAudioProject().getAudioTracks().toArray(new AudioTrack[]{});
        // targetNumber is 1-based. With 3 tracks, only 1 to 3 are accepted, and 3 maps to index 2.
        // Out-of-range numbers, this device's own track and targets whose source device is not a
        // RecordingAudioDevice do nothing.
        if (targetNumber <= allTracks.length && targetNumber > 0) {
            final SourceAudioDevice targetTrackSequenceDevice = allTracks[targetNumber - 1].getSourceAudioDevice();
            if (targetTrackSequenceDevice instanceof RecordingAudioDevice && targetTrackSequenceDevice != recordingAudioDevice) {

                final AudioFileSequence activeAudioFileSequence = recordingAudioDevice.getActiveAudioFileSequence();
                // With no active sequence there is nothing to move; the target must not get null.
                if (activeAudioFileSequence == null) {
                    return;
                }
                ((RecordingAudioDevice) targetTrackSequenceDevice).addAudioFileSequence(activeAudioFileSequence);
                ((RecordingAudioDevice) targetTrackSequenceDevice).setActiveAudioFileSequence(activeAudioFileSequence);

                // Only after the target holds and activates the sequence is it detached here
                // rather than deleted, since it now belongs to the target; the latest remaining
                // sequence then becomes active on this device.
                recordingAudioDevice.detachAudioFileSequence(activeAudioFileSequence);
                recordingAudioDevice.setLatestAudioFileSequenceActive();
            }
        }
    }

    private void deleteUnusedAudioFileSequences() {
        // Each sequence in the returned collection is deleted in turn through the device.
        final Collection<AudioFileSequence> unusedAudioFileSequences = recordingAudioDevice.getUnusedAudioFileSequences();
        for (AudioFileSequence audioDataSequence : unusedAudioFileSequences) {
            recordingAudioDevice.deleteAudioFileSequence(audioDataSequence);
        }
    }

    /**
     * Does nothing until getAudioDeviceValues has created the listing value.
     */
    private void updateShowFilesInformationValue() {
        if (showFilesInformationValue != null) {
            showFilesInformationValue.setValueAsString(createAudioFileSequenceStringRepresentation());
        }
    }

    /**
     * Returns an empty string when there are no sequences. Otherwise it gives a header symbol,
     * then one line per sequence, indented eight spaces, with the active one in brackets. For
     * sequences A (active) and B that is the header, a line "        [A] " and a line "        B
     * ".
     */
    private String createAudioFileSequenceStringRepresentation() {
        StringBuilder sb = new StringBuilder();
        Collection<AudioFileSequence> audioDataSequences = recordingAudioDevice.getAudioFileSequences();
        // Uses the platform's line separator, so the listing's line breaks differ between systems.
        String linesep = System.getProperty("line.separator");
        if (!audioDataSequences.isEmpty()) {
            sb.append(" \u2707"
                    + " ");
            for (AudioFileSequence seq : audioDataSequences) {
                sb.append(linesep).append("        ");
                if (seq.isActive()) {
                    sb.append("[" + seq + "] ");
                } else {
                    sb.append(seq + " ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * This and each of the following device callbacks ignore their arguments and only rebuild the
     * listing text.
     */
    public void audioFileSequenceAdded(AudioFileSequence sequence) {
        updateShowFilesInformationValue();
    }

    public void audioFileSequenceRemoved(AudioFileSequence sequence) {
        updateShowFilesInformationValue();
    }

    public void audioFileSequenceActivated(AudioFileSequence sequence) {
        updateShowFilesInformationValue();
    }

    public void audioFileSequenceUpdated(AudioFileSequence sequence) {
        updateShowFilesInformationValue();
    }

    public void audioFileFrameOffsetChanged(AudioFile audioFile, long newFrameOffset, long oldFrameOffset) {
        updateShowFilesInformationValue();
    }

    /**
     * Returns the same instance that getAudioDeviceValues puts in its set, so a change made
     * through it also reaches the device.
     */
    public EnumAudioDeviceValue<AudioChannels> getChannelsValue() {
        return channelsValue;
    }

    public EnumAudioDeviceValue<RecordingAudioDevice.AudioFileSequenceCreationPolicy> getAudioFileSequenceCreationPolicyValue() {
        return audioDataSequenceCreationPolicyValue;
    }
}
