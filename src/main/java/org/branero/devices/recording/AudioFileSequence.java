/*
 * Groups audio files that share one timeline and treats files added later as lying on top of
 * earlier ones: getFrameLength subtracts the frames hidden by later files, getAudibleFileAtFrame
 * picks the last matching file, and FileSequenceAudioDataReader writes later files after earlier
 * ones. Order therefore matters, and the LinkedHashSet keeps insertion order unless the position
 * is moved. Deletion and latency changes are passed to every file, and identifiers of removed
 * files are kept so isRemoved can recognize them.
 */
package org.branero.devices.recording;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.branero.io.AudioDataReader;
import org.branero.model.AudioDeviceChain;
import org.branero.model.IdentifierGenerator;

public class AudioFileSequence implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean active;
    private String identifier = IdentifierGenerator.generateIdentifier();
    private final Collection<AudioFile> audioFiles = new LinkedHashSet<AudioFile>();
    /**
     * Stays null until the first identifier is added; isRemoved treats null as empty.
     */
    private Collection<String> removedAudioFileIdentifiers;

    public AudioDataReader getAudioDataReader() {
        return new FileSequenceAudioDataReader(this);
    }

    void markAsDeleted() {
        for (AudioFile file : audioFiles) {
            file.markAsDeleted();
        }
    }

    boolean delete() {
        boolean ret = true;
        for (AudioFile file : audioFiles) {
            // Non-short-circuit AND, so every file is still attempted after one fails; each file
            // must already be marked, or delete throws.
            ret &= file.delete();
        }
        return ret;
    }

    boolean isMarkedAsDeleted() {
        // Returns true for an empty sequence.
        boolean ret = true;
        for (AudioFile file : audioFiles) {
            ret &= file.isMarkedAsDeleted();
        }
        return ret;
    }

    public void addAudioFile(AudioFile audioFile) {
        audioFiles.add(audioFile);
    }

    public void removeAudioFile(AudioFile audioFile) {
        audioFiles.remove(audioFile);
    }

    public Collection<AudioFile> getAudioFiles() {
        // Returns a copy in the same order, so callers can iterate while files are being added or
        // removed.
        return new LinkedHashSet<AudioFile>(audioFiles);
    }

    public long getMaxFrame() {
        // Returns 0 for an empty sequence; a file of unknown length (-1) contributes its offset
        // minus one.
        long ret = 0L;
        for (AudioFile file : audioFiles) {
            final long fileOffset = file.getFrameOffset();
            final long fileLength = file.getFrameLength();
            final long fileEnd = fileOffset + fileLength;
            ret = Math.max(ret, fileEnd);
        }
        return ret;
    }

    /**
     * Counts frames that are audible at least once. A file added later hides the overlapping part
     * of earlier ones. Example: A at [0,100) and later B at [50,150): B counts 100, A loses
     * [50,100) and counts 50, total 150. With A at [0,100), B at [20,60) and C at [40,80), the
     * intervals masked in A are walked as [20,60) then [40,80): 40 frames are removed, then only
     * 80 - 60 = 20, leaving 40 visible.
     */
    public long getFrameLength() {
        long ret = 0L;
        final Collection<AudioFile> maskingFiles = new LinkedHashSet<AudioFile>();
        // Process later files first:
        final List<AudioFile> reversed = new ArrayList<AudioFile>(audioFiles);
        Collections.reverse(reversed);
        for (AudioFile file : reversed) {
            final long fileOffset = file.getFrameOffset();
            final long fileLength = file.getFrameLength();
            final long fileEnd = fileOffset + fileLength;
            // Unmasked file length:
            long visibleLength = fileLength;
            final List<long[]> maskedIntervals = new ArrayList<long[]>();
            for (AudioFile maskingFile : maskingFiles) {
                final long maskingOffset = maskingFile.getFrameOffset();
                final long maskingLength = maskingFile.getFrameLength();
                final long maskingEnd = maskingOffset + maskingLength;
                // Determine common interval:
                final long maskedOffset = Math.max(fileOffset, maskingOffset);
                final long maskedEnd = Math.min(fileEnd, maskingEnd);
                if (maskedEnd > maskedOffset) {
                    maskedIntervals.add(new long[] {maskedOffset, maskedEnd});
                }
            }
            // Frames masked by several later files are subtracted once: the common intervals are
            // walked in order of their start, and only the part after the end reached so far counts.
            maskedIntervals.sort((a, b) -> Long.compare(a[0], b[0]));
            long maskedUpTo = fileOffset;
            for (long[] masked : maskedIntervals) {
                if (masked[1] > maskedUpTo) {
                    visibleLength -= masked[1] - Math.max(masked[0], maskedUpTo);
                    maskedUpTo = masked[1];
                }
            }
            ret += visibleLength;
            // This file masks other files starting with its begin and ending with its end:
            maskingFiles.add(file);
        }
        return ret;
    }

    Collection<AudioFile> getFilesByRange(long begin, long end) {
        final Collection<AudioFile> ret = new LinkedHashSet<AudioFile>();
        for (AudioFile file : audioFiles) {
            final long fileOffset = file.getFrameOffset();
            final long fileLength = file.getFrameLength();
            final long fileEnd = fileOffset + fileLength;
            // A file is selected if begin lies inside [offset, end), or if the file starts
            // strictly after begin and before end; the result keeps sequence order.
            if (begin >= fileOffset && begin < fileEnd) {
                ret.add(file);
            } else if (begin < fileOffset && end > fileOffset) {
                ret.add(file);
            }
        }
        return ret;
    }

    AudioFile getAudibleFileAtFrame(long framePosition) {
        // With begin equal to end the second condition in getFilesByRange can never hold, so only
        // files covering the frame are returned.
        final Collection<AudioFile> filesAtFrame = getFilesByRange(framePosition, framePosition);
        if (filesAtFrame.isEmpty()) {
            return null;
        } else {
            final AudioFile[] files = filesAtFrame.toArray(new AudioFile[0]);
            // The last file in sequence order lies on top, matching how getFrameLength masks
            // earlier files.
            return files[files.length - 1];
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (AudioFile file : audioFiles) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(file.toString());
            first = false;
        }
        sb.append('}');
        return sb.toString();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLatencyFrameOffset(final long latencyFrameOffset) {
        for (AudioFile file : audioFiles) {
            file.setLatencyFrameOffset(latencyFrameOffset);
        }
    }

    public long getByteLength() {
        long ret = 0L;
        for (AudioFile file : audioFiles) {
            final long byteLength = file.getByteLength();
            // Files that cannot be read report -1 and are skipped, not subtracted.
            if (byteLength > - 1L) {
                ret += byteLength;
            }
        }
        return ret;
    }

    public long getLatestTimestamp() {
        // Returns 0 for an empty sequence.
        long timestamp = 0L;
        for (AudioFile audioFile : getAudioFiles()) {
            final long ts = audioFile.getTimestamp();
            if (ts > timestamp) {
                timestamp = ts;
            }
        }
        return timestamp;
    }

    void addRemovedAudioFileIdentifier(final String removedAudioFileIdentifier) {
        if (removedAudioFileIdentifiers == null) {
            removedAudioFileIdentifiers = new LinkedHashSet<String>();
        }
        removedAudioFileIdentifiers.add(removedAudioFileIdentifier);
    }

    boolean isRemoved(AudioFile audioFile) {
        return removedAudioFileIdentifiers != null && removedAudioFileIdentifiers.contains(audioFile.getIdentifier());
    }

    AudioFile findAudioFileByIdentifier(String identifier) {
        for (AudioFile audioFile : audioFiles) {
            if (audioFile.getIdentifier().equals(identifier)) {
                return audioFile;
            }
        }
        return null;
    }

    boolean allAudioFilesPresent() {
        // An empty sequence counts as not present.
        if (audioFiles.isEmpty()) {
            return false;
        }
        for (AudioFile audioFile : audioFiles) {
            if (!audioFile.getFile().exists()) {
                return false;
            }
        }
        return true;
    }

    String getIdentifier() {
        return identifier;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void incrementAudioFilePosition(AudioFile audioFile) {
        // The position in the set decides which file lies on top where files overlap.
        AudioDeviceChain.movePositionIndex(audioFile, audioFiles, true);
    }

    void decrementAudioFilePosition(AudioFile audioFile) {
        AudioDeviceChain.movePositionIndex(audioFile, audioFiles, false);
    }

}
