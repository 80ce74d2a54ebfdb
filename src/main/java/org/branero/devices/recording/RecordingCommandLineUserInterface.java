/*
 * Text command interface for a recording device. modifyAudioDevice matches a property name,
 * ignoring case, to a Command constant and runs the matching device operation; getHelpString lists
 * every command; getDisplayString shows the channel mode, the sequence creation policy and a
 * cached listing of the device's sequences. A listener registered in the constructor rebuilds that
 * listing whenever a sequence is added, removed, activated or updated, or a file's frame offset
 * changes. The constructor also builds it once, and ConvertFile rebuilds it directly after
 * converting.
 */
package org.branero.devices.recording;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.branero.model.AbstractCommandLineUserInterface;
import org.branero.model.AudioChannels;
import org.branero.model.AudioTrack;
import org.branero.model.SourceAudioDevice;

class RecordingCommandLineUserInterface extends AbstractCommandLineUserInterface {

    /**
     * Three constructors: help text only; a set of values whose list becomes the help; or a
     * parameter name plus help. A null param marks a command that help shows without an argument.
     */
    private enum Command {
        AudioChannel(AudioChannels.values()),
        SequenceCreationPolicy(AudioFileSequenceCreationPolicy.values()),
        PrevSeq("Activate the previous audio file of the selected track."),
        NextSeq("Activate the next audio file of the selected track."),
        AddFile("<filename>", "Add the <filename> to the selected track."),
        RemoveFile("<filename>", "Remove the <filename> from the selected track and the file system."),
        Latency("<frames>", "Set the latency for the selected audio file of the selected track to <frames>."),
        RemoveActiveFile("Remove the active audio file from the selected track and the file system."),
        MoveFile("<number>", "Move the active audio file from the selected track to track <number>."),
        ConvertFile("Converts the audio format of the active audio data sequence of the selected track to the track's current "
                + "audio format and the raw file format."),
        IncrementFrameOffset("Increments the frame offset of the audible file at the current frame position."),
        DecrementFrameOffset("Decrements the frame offset of the audible file at the current frame position."),
        RemoveUnused("Removes all audio data sequences and files, that are not marked as the active sequence of a track.");

        private final String help;
        /**
         * Not final because the two-argument constructor sets it after delegating to this(help).
         */
        private String param;

        Command(String help) {
            this.help = help;
        }

        Command(Object[] values) {
            // Help becomes the List's toString of the values; two values named A and B give "[A,
            // B]".
            this.help = String.valueOf(Arrays.asList(values));
        }

        Command(String param, String help) {
            this(help);
            this.param = param;
        }

        /**
         * The match ignores case, so "nextseq" finds NextSeq; an unknown name gives null.
         */
        static Command parse(String text) {
            for (Command c : Command.values()) {
                if (c.name().equalsIgnoreCase(text)) {
                    return c;
                }
            }
            return null;
        }
    }

    private final RecordingAudioDevice recordingAudioDevice;
    /**
     * Rebuilt only by createAudioFileSequenceStringRepresentation; getDisplayString reads it as
     * is.
     */
    private String audioFileSequenceStringRepresentation;

    RecordingCommandLineUserInterface(RecordingAudioDevice recordingAudioDevice) {
        this.recordingAudioDevice = recordingAudioDevice;
        recordingAudioDevice.addRecordingAudioDeviceListener(new RecordingAudioDeviceAdapter() {
            @Override
            public void audioFileSequenceAdded(AudioFileSequence sequence) {
                createAudioFileSequenceStringRepresentation();
            }

            @Override
            public void audioFileSequenceRemoved(AudioFileSequence sequence) {
                createAudioFileSequenceStringRepresentation();
            }

            @Override
            public void audioFileSequenceActivated(AudioFileSequence sequence) {
                createAudioFileSequenceStringRepresentation();
            }

            @Override
            public void audioFileSequenceUpdated(AudioFileSequence sequence) {
                createAudioFileSequenceStringRepresentation();
            }

            @Override
            public void audioFileFrameOffsetChanged(AudioFile audioFile, long newFrameOffset, long oldFrameOffset) {
                createAudioFileSequenceStringRepresentation();
            }
        });
        // Builds the listing once now, so getDisplayString has text before any device event
        // arrives.
        createAudioFileSequenceStringRepresentation();
    }

    @Override
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        sb.append(recordingAudioDevice.getAudioChannels().getSymbol());
        sb.append(' ');
        sb.append(recordingAudioDevice.getSequenceCreationPolicy().getSymbol());
        sb.append(' ');
        sb.append(audioFileSequenceStringRepresentation);
        return sb.toString();
    }

    private void createAudioFileSequenceStringRepresentation() {
        StringBuilder sb = new StringBuilder();
        Collection<AudioFileSequence> audioDataSequences = recordingAudioDevice.getAudioFileSequences();
        // Each sequence goes on its own line, indented by eight spaces, with the active one in
        // brackets. With no sequences the text stays empty and the marker is left out.
        String linesep = System.getProperty("line.separator");
        if (!audioDataSequences.isEmpty()) {
            sb.append(" \u2707 ");
            for (AudioFileSequence seq : audioDataSequences) {
                sb.append(linesep).append("        ");
                if (seq.isActive()) {
                    sb.append("[" + seq + "] ");
                } else {
                    sb.append(seq + " ");
                }
            }
        }
        audioFileSequenceStringRepresentation = sb.toString();
    }

    @Override
    public boolean modifyAudioDevice(String propertyName, String newValue) throws Exception {
        // False means the name is no command here; true means the command ran. Parse failures in
        // the value are thrown to the caller.
        Command cmd = Command.parse(propertyName);
        if (cmd == null) {
            return false;
        }
        switch (cmd) {
            case AudioChannel:
                // valueOf needs the exact constant name, case-sensitive unlike the command name;
                // an unknown value throws IllegalArgumentException.
                recordingAudioDevice.setAudioChannels(AudioChannels.valueOf(newValue));
                break;
            case SequenceCreationPolicy:
                recordingAudioDevice.setSequenceCreationPolicy(AudioFileSequenceCreationPolicy.valueOf(newValue));
                break;
            case PrevSeq:
                recordingAudioDevice.setPreviousAudioFileSequenceActive();
                break;
            case NextSeq:
                recordingAudioDevice.setNextAudioFileSequenceActive();
                break;
            case AddFile:
                AudioFileSequence sequence = recordingAudioDevice.addAudioFile(newValue);
                // The newly added file's sequence becomes active at once.
                recordingAudioDevice.setActiveAudioFileSequence(sequence);
                break;
            case RemoveFile:
                recordingAudioDevice.deleteAudioFile(newValue);
                break;
            case Latency:
                // Surrounding whitespace is trimmed; non-numeric text throws
                // NumberFormatException. The offset goes to the active sequence.
                long latency = Long.parseLong(newValue.trim());
                AudioFileSequence activeAudioFileSequence = recordingAudioDevice.getActiveAudioFileSequence();
                activeAudioFileSequence.setLatencyFrameOffset(latency);
                break;
            case RemoveActiveFile:
                recordingAudioDevice.deleteActiveAudioFileSequence();
                // After the active sequence is deleted, the latest one is activated.
                recordingAudioDevice.setLatestAudioFileSequenceActive();
                break;
            case MoveFile:
                // Parsed without trimming; the value is a 1-based track number.
                int targetNumber = Integer.parseInt(newValue);
                moveActiveAudioFileToTrackWithNumber(targetNumber);
                break;
            case ConvertFile:
                convertActiveFile();
                createAudioFileSequenceStringRepresentation();
                break;
            case IncrementFrameOffset:
                recordingAudioDevice.incrementAudibleFileFrameOffset();
                break;
            case DecrementFrameOffset:
                recordingAudioDevice.decrementAudibleFileFrameOffset();
                break;
            case RemoveUnused:
                // The unused sequences are gathered first and then deleted in a single call.
                Collection<AudioFileSequence> unusedAudioFileSequences = recordingAudioDevice.getUnusedAudioFileSequences();
                recordingAudioDevice.deleteAudioFileSequences(unusedAudioFileSequences);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public String getHelpString() {
        StringBuilder sb = new StringBuilder();
        for (Command c : Command.values()) {
            // The two choice commands also show the current setting as its symbol followed by its
            // name in parentheses; the other commands show name and help only.
            if (c.param == null) {
                switch (c) {
                    case AudioChannel:
                        sb.append(format(c.name(),
                                recordingAudioDevice.getAudioChannels().getSymbol() + " ("
                                        + recordingAudioDevice.getAudioChannels().name() + ')',
                                c.help));
                        break;
                    case SequenceCreationPolicy:
                        sb.append(format(c.name(), recordingAudioDevice.getSequenceCreationPolicy().getSymbol() + " ("
                                        + recordingAudioDevice.getSequenceCreationPolicy().name() + ')',
                                        c.help));
                        break;
                    default:
                        sb.append(format(c.name(), c.help));
                        break;
                }
            } else {
                // Commands with a parameter show it after the name, e.g. "Latency <frames>".
                sb.append(format(c.name() + " " + c.param, c.help));
            }
        }
        return sb.toString();
    }

    private void convertActiveFile() throws IOException {
        AudioFileSequence activeAudioFileSequence = recordingAudioDevice.getActiveAudioFileSequence();
        // Files are converted in turn to the device's current format; an IOException stops at that
        // file and leaves the earlier ones converted.
        for (AudioFile audioFile : activeAudioFileSequence.getAudioFiles()) {
            audioFile.convert(recordingAudioDevice.getAudioFormat());
        }
    }

    private void moveActiveAudioFileToTrackWithNumber(int targetNumber) {
        // Track numbers follow the project's track collection order, and number N maps to index
        // N-1, so 3 selects allTracks[2]. A number outside 1..length does nothing.
        AudioTrack[] allTracks = recordingAudioDevice.getAudioProject().getAudioTracks().toArray(new AudioTrack[0]);
        // track numbers are 1-based
        if ((targetNumber <= allTracks.length) && (targetNumber > 0)) {
            SourceAudioDevice targetTrackSequenceDevice = allTracks[targetNumber - 1].getSourceAudioDevice();
            // Only another track whose source device is a RecordingAudioDevice can take the
            // sequence. Otherwise, as for this track itself, nothing happens.
            if (targetTrackSequenceDevice instanceof RecordingAudioDevice && targetTrackSequenceDevice != recordingAudioDevice) {
                AudioFileSequence activeAudioFileSequence = recordingAudioDevice.getActiveAudioFileSequence();
                // With no active sequence there is nothing to move; the target must not get null.
                if (activeAudioFileSequence == null) {
                    return;
                }
                ((RecordingAudioDevice) targetTrackSequenceDevice).addAudioFileSequence(activeAudioFileSequence);
                ((RecordingAudioDevice) targetTrackSequenceDevice).setActiveAudioFileSequence(activeAudioFileSequence);
                // The target holds and activates the sequence before this device detaches it,
                // rather than deleting it, so its files stay; then this device activates its
                // latest sequence.
                recordingAudioDevice.detachAudioFileSequence(activeAudioFileSequence);
                recordingAudioDevice.setLatestAudioFileSequenceActive();
            }
        }
    }
}
