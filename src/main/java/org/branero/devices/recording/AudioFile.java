/*
 * Models one raw audio recording placed on a timeline at a frame offset and belonging to an audio
 * project. Only the project-relative name, the offsets with their change times, the timestamp and
 * the identifier are serialized. The project, file, format, frame length and deletion flag are
 * transient and rebuilt lazily, so after deserialization initialize must set the project before
 * getFile or anything that reads the file. Deleting takes two steps: markAsDeleted, then delete.
 * Length, format and channel queries all read through the same lazily resolved file and return -1
 * or Mono when it cannot be read.
 */
package org.branero.devices.recording;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;

import javax.sound.sampled.AudioFormat;

import org.branero.io.AudioDataJoint;
import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataWriter;
import org.branero.io.RawAudioDataWriter;
import org.branero.io.RawFileAudioDataReader;
import org.branero.model.AudioChannels;
import org.branero.model.AudioMixer;
import org.branero.model.AudioProject;
import org.branero.model.BinaryFileDataset;
import org.branero.model.IdentifierGenerator;

public class AudioFile extends BinaryFileDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Frame on the timeline where the recording starts; sequences compare it against other files'
     * offsets to find overlaps.
     */
    private long frameOffset;
    private long frameOffsetChangeTime;
    /**
     * Null means the file follows the mixer's current system latency instead of a fixed shift; see
     * getLatencyFrameOffset.
     */
    private Long latencyFrameOffset;
    private long latencyFrameOffsetChangeTime;
    /**
     * Creation time unless the file constructor finds a readable file with a positive
     * last-modified time.
     */
    private long timestamp = System.currentTimeMillis();

    private String identifier = IdentifierGenerator.generateIdentifier();

    private transient AudioProject audioProject;
    private transient AudioFormat audioFormat;
    private transient File file;
    private transient boolean markedAsDeleted;
    /**
     * Cached result of getFrameLength; only successful computations are stored, so a missing file
     * is re-checked on each call.
     */
    private transient Long frameLength;

    @Deprecated
    public AudioFile() {
        this.name = null;
    }

    public AudioFile(final AudioProject audioProject, String name, long frameOffset) {
        if (name == null) {
            throw new IllegalArgumentException(AudioFile.class.getSimpleName() + " name must not be null.");
        }
        this.audioProject = audioProject;
        // Stores the name relative to the project so the project can resolve it again through
        // getRelativeFile.
        this.name = audioProject.getRelativePath(name);
        this.frameOffset = frameOffset;
    }

    public AudioFile(final AudioProject audioProject, File file, long frameOffset) {
        this.audioProject = audioProject;
        this.name = audioProject.getRelativePath(file.getAbsolutePath());
        this.frameOffset = frameOffset;
        if (file.exists() && file.canRead()) {
            long lastModified = file.lastModified();
            if (lastModified > 0L) {
                timestamp = lastModified;
            }
        }
    }

    /**
     * Must run after deserialization, because audioProject is transient and getFile depends on it.
     */
    void initialize(final AudioProject audioProject) {
        this.audioProject = audioProject;
    }

    @Override
    public File getFile() {
        // Resolved once from the relative name; later changes to the project's location are not
        // picked up by this instance.
        if (file == null) {
            this.file = audioProject.getRelativeFile(name);
        }
        return file;
    }

    void markAsDeleted() {
        markedAsDeleted = true;
    }

    boolean isMarkedAsDeleted() {
        return markedAsDeleted;
    }

    boolean delete() {
        // Guards the two-step removal: markAsDeleted must come first.
        if (!isMarkedAsDeleted()) {
            throw new IllegalStateException("File " + getName() + " is not marked as deleted.");
        }
        final File file = this.getFile();
        // Detaches the project before deleting; the result is false when the file is missing or
        // not writable, and true only if the file was actually removed.
        audioProject = null;

        return file.exists() && file.canWrite() && file.delete();
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public AudioDataReader getAudioDataReader() throws IOException {
        // A null latency offset yields the negated system latency, which is negated again here, so
        // with a system latency of 256 frames the reader receives 256.
        return new RawFileAudioDataReader(getFile(), - getLatencyFrameOffset());
    }

    private AudioFormat getAudioFormat() {
        if (audioFormat == null) {
            final File file = getFile();
            if (file != null && file.exists() && file.canRead()) {
                try {
                    final long byteLength = getByteLength();
                    // An empty file is not opened, so the format stays null and is retried on the
                    // next call.
                    if (byteLength > 0L) {
                        final RawFileAudioDataReader rawFileAudioDataReader = new RawFileAudioDataReader(file);
                        audioFormat = rawFileAudioDataReader.getAudioFormat();
                        rawFileAudioDataReader.close();
                    }
                } catch (IOException e) {
                    // Read failures surface unchecked because callers of this getter do not
                    // declare IOException.
                    throw new RuntimeException(e);
                }
            }
        }
        return audioFormat;
    }

    private AudioChannels getAudioChannels() {
        final AudioFormat audioFormat = getAudioFormat();
        if (audioFormat != null) {
            return AudioChannels.fromChannelCount(audioFormat.getChannels());
        }
        // Mono is the fallback when the format is unknown, which also makes the frame size in
        // getFrameLength one channel wide.
        return AudioChannels.Mono;
    }

    private float getFrameRate() {
        final AudioFormat audioFormat = getAudioFormat();
        if (audioFormat != null) {
            return audioFormat.getFrameRate();
        }
        // -1 is a sentinel that toString checks before dividing by the rate.
        return - 1F;
    }

    private int getSampleSizeInBits() {
        final AudioFormat audioFormat = getAudioFormat();
        if (audioFormat != null) {
            return audioFormat.getSampleSizeInBits();
        }
        return - 1;
    }

    public long getFrameLength() {

        if (frameLength != null) {
            return frameLength;
        }

        final int sampleSizeInBits = getSampleSizeInBits();
        if (sampleSizeInBits == - 1) {
            return - 1L;
        }

        final long byteLength = getByteLength();
        if (byteLength == - 1L) {
            return - 1L;
        }

        final int channels = getAudioChannels().getChannelCount();
        final long lengthWithoutHeader = byteLength - RawFileAudioDataReader.HEADER_SIZE;
        // Header bytes are skipped and the rest is divided by the frame size; for 16-bit stereo a
        // frame is 2 * 2 = 4 bytes, so 4000 bytes after the header give 1000 frames.
        final long frameLength = lengthWithoutHeader / (sampleSizeInBits / 8 * channels);
        this.frameLength = frameLength;
        return frameLength;
    }

    public long getByteLength() {
        final File file = this.getFile();
        if (file != null && file.exists() && file.canRead()) {
            return file.length();
        }
        return - 1L;
    }

    /**
     * Minutes are not wrapped into hours: 125 gives "02:05" and 3725 gives "62:05".
     */
    static String formatTime(long seconds) {
        final long min = seconds / 60;
        final long sec = seconds % 60;
        return (min < 10 ? "0" : "") + min + ':' + (sec < 10 ? "0" : "") + sec;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getName());
        sb.append(" ");
        sb.append(getAudioChannels().getSymbol());
        final String mb = getMegabyteLabel();
        if (mb != null) {
            sb.append(" ");
            sb.append(mb);
        }
        sb.append(' ');

        final long offset = getFrameOffset();
        final float frameRate = getFrameRate();
        // Offsets are shown as minutes:seconds/frames when the rate is known; an offset of 96000
        // at 48000 frames per second gives "00:02/96000".
        if (offset != 0) {
            if (frameRate != - 1) {
                final long sec = offset / (long) frameRate;
                sb.append(formatTime(sec));
                sb.append('/');
            }
            sb.append(offset);
        }
        // Clears the cached length so the label reflects the file's current size, for example
        // while a recording is still growing.
        frameLength = null;
        final long framesLength = getFrameLength();
        if (framesLength > 0) {
            if (offset != 0) {
                sb.append("->");
            }
            if (frameRate != - 1) {
                final long sec = framesLength / (long) frameRate;
                sb.append(formatTime(sec));
                sb.append('/');
            }
            sb.append(framesLength);
        }
        // Only an explicitly set latency is shown; the system-latency default is omitted.
        if (latencyFrameOffset != null) {
            sb.append(' ');
            sb.append(latencyFrameOffset);
        }
        // Trim drops the trailing space left when neither offset nor length was appended.
        return sb.toString().trim();
    }

    String getMegabyteLabel() {
        Long bytes = getByteLength();
        if (bytes != - 1L) {
            return formatMegabytes(bytes);
        }
        return null;
    }

    static String formatMegabytes(Long bytes) {
        final DecimalFormat df = new DecimalFormat("#0.0");
        // Decimal megabytes with one fractional digit: 1,500,000 bytes gives "1.5MB".
        return df.format(bytes / 1000000.0) + "MB";
    }

    /**
     * Swaps newFile into origFile's path by way of a .bak rename. If moving the new file in fails,
     * the backup is renamed back to the original name. Returns true only when the new file is in
     * place, even if the backup cannot be removed afterwards.
     */
    public static boolean replace(File origFile, File newFile) {
        final File bakFile = new File(origFile.getAbsolutePath() + ".bak");
        bakFile.setLastModified(origFile.lastModified());
        // The replacement takes the original's modification time, so its timestamp does not jump
        // to the conversion time.
        newFile.setLastModified(origFile.lastModified());
        boolean ret;
        if (origFile.renameTo(bakFile)) {
            if (newFile.renameTo(origFile)) {
                if (!bakFile.delete()) {
                    System.err.println("Could not delete '" + bakFile + "'.");
                }
                ret = true;
            } else {
                if (!bakFile.renameTo(origFile)) {
                    System.err.println("Cannot rename '" + bakFile + "' to '" + origFile + "'.");
                }
                ret = false;
            }
        } else {
            System.err.println("Cannot rename '" + origFile + "' to '" + bakFile + "'.");
            ret = false;
        }
        return ret;
    }

    public long getFrameOffset() {
        return frameOffset;
    }

    public void setFrameOffset(long frameOffset) {
        this.frameOffset = frameOffset;
        // Records when the offset changed; setFrameOffsetChangeTime can restore a stored value
        // without touching the offset.
        frameOffsetChangeTime = System.currentTimeMillis();
    }

    public boolean isPositionWithinFrames(long position) {
        final long offset = getFrameOffset();
        final long length = getFrameLength();
        final long end = offset + length;
        // The end frame counts as inside. With an unknown length of -1 the end lies before the
        // offset, so no position matches.
        if (position >= offset && position <= end) {
            return true;
        }
        return false;
    }

    public long getLatencyFrameOffset() {
        if (latencyFrameOffset == null) {
            // Negated so that the mixer's system latency is applied as a backward shift by
            // default.
            return - AudioMixer.getInstance().getSystemLatencyInFrames();
        }
        return latencyFrameOffset;
    }

    public void setLatencyFrameOffset(long latencyFrameOffset) {
        this.latencyFrameOffset = latencyFrameOffset;
        latencyFrameOffsetChangeTime = System.currentTimeMillis();
    }

    /**
     * Streams the audio through a joint into a .tmp file beside the original, then swaps it in
     * with replace. Data is read through getAudioDataReader, so the latency shift applies, and the
     * latency offset is 0 afterwards. Returns false if interrupted or if replace fails.
     */
    public boolean convert(AudioFormat newAudioFormat) throws IOException {
        final File origFile = getFile();
        final File convertedFile = new File(origFile.getAbsolutePath() + ".tmp");
        // The .tmp file sits beside the original so replace can rename it within the same
        // directory.
        final FileOutputStream fos = new FileOutputStream(convertedFile);
        final BufferedOutputStream bos = new BufferedOutputStream(fos);
        final AudioDataWriter writer = new RawAudioDataWriter(newAudioFormat, bos);
        final AudioDataReader reader = getAudioDataReader();
        @SuppressWarnings("resource")
        final AudioDataJoint joint = new AudioDataJoint(reader, writer);
        joint.start();
        boolean ret;
        try {
            joint.join();
            // Closing before replace flushes the buffered output, so the renamed file is complete.
            bos.close();
            fos.close();
            if (replace(origFile, convertedFile)) {
                // The cached format and length describe the old file; they are re-read lazily from
                // the converted one.
                audioFormat = null;
                frameLength = null;
                setLatencyFrameOffset(0);
                ret = true;
            } else {
                ret = false;
            }
        } catch (InterruptedException e) {
            ret = false;
        } finally {
            bos.close();
            fos.close();
        }
        return ret;
    }

    String getIdentifier() {
        return identifier;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public AudioProject getBinaryDatasetAssociatedAudioProject() {
        return audioProject;
    }

    void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
        // Also writes the time to the file on disk, so the file constructor reads the same value
        // back later.
        getFile().setLastModified(timestamp);
    }

    public long getFrameOffsetChangeTime() {
        return frameOffsetChangeTime;
    }

    public void setFrameOffsetChangeTime(long frameOffsetChangeTime) {
        this.frameOffsetChangeTime = frameOffsetChangeTime;
    }

    public long getLatencyFrameOffsetChangeTime() {
        return latencyFrameOffsetChangeTime;
    }

    public void setLatencyFrameOffsetChangeTime(long latencyFrameOffsetChangeTime) {
        this.latencyFrameOffsetChangeTime = latencyFrameOffsetChangeTime;
    }

}
