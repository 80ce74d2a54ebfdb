package org.branero.ui;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.swing.filechooser.FileFilter;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioDataReaderChainLink;
import org.branero.io.AudioDataWriter;
import org.branero.io.FileAudioDataWriter;
import org.branero.io.FrameObserver;
import org.branero.io.LimitingAudioDataReader;
import org.branero.io.MixingAudioDataReader;
import org.branero.io.Omitable;
import org.branero.io.RawAudioDataWriter;
import org.branero.model.AudioMixer;
import org.branero.model.AudioProject;
import org.branero.model.AudioTrack;

/**
 * Represents a project's mixdown mechanism.
 *
 */
public class ProjectMixdown {

    /**
     * Represents the audio file formats in {@link javax.sound.sampled.AudioFileFormat}
     * and adds the file ending ".raw" for raw recording {@link AudioDataWriter}.
     */
    public static enum AudioFileFormatType {
        /**
         * Raw has no AudioFileFormat type, so getType returns null for it. It is written by
         * RawAudioDataWriter instead of FileAudioDataWriter.
         */
        Raw(null, ".raw"),
        Aifc(AudioFileFormat.Type.AIFC, ".aifc"),
        Aiff(AudioFileFormat.Type.AIFF, ".aiff"),
        Au(AudioFileFormat.Type.AU, ".au"),
        Snd(AudioFileFormat.Type.SND, ".snd"),
        Wave(AudioFileFormat.Type.WAVE, ".wav");

        final AudioFileFormat.Type type;

        final String fileEnding;

        private AudioFileFormatType(final AudioFileFormat.Type type, final String fileEnding) {
            this.type = type;
            this.fileEnding = fileEnding;
        }

        public AudioFileFormat.Type getType() {
            return type;
        }

        public String getFileEnding() {
            return fileEnding;
        }

        /**
         * Gets the audio file format type for a specified file.
         * The detection is done by analyzing the file's ending.
         * @param file The file
         * @return The audio file format type corresponding to the file
         */
        public static AudioFileFormatType valueOf(final File file) {
            final String name = file.getName();

            // The first constant in declaration order whose ending matches wins. The match is
            // case-sensitive, so "song.WAV" is rejected.
            for (final AudioFileFormatType audioFileFormatType : AudioFileFormatType.values()) {
                if (name.endsWith(audioFileFormatType.getFileEnding())) {
                    return audioFileFormatType;
                }
            }
            throw new IllegalArgumentException(AudioFileFormatType.class.getName() + " is not supported for file name " + name);
        }
    }
    // end of enum AudioFileFormatType

    /** The project this mixdown is associated with */
    private final AudioProject project;

    /** The listeners */
    private Collection<ProjectMixdownListener> listeners;

    /** The cancel flag */
    private boolean cancel;

    /**
     * Constructs a project mixdown for a specific audio project
     * @param project The audio project to create the mixdown of
     */
    public ProjectMixdown(final AudioProject project) {
        this.project = project;
    }

    /**
     * Creates a raw mixdown of the project where the audio file is stored relative to the
     * audio project. The frame interval is from frame 0 to the maximum frame of the project.
     * @return The audio file
     * @throws IOException if there was an error reading an audio file or
     * writing the mixdown
     */
    public File createMixdown() throws IOException {
        // A null file and a negative end frame select the defaults: a file named by
        // createDefaultMixdownFile and the project's maximum frame.
        return createMixdown(null, AudioFileFormatType.Raw, 0l, -1);
    }

    /**
     * Creates a mixdown of the project.
     * @param file The file designated for the mixdown. If this parameter is <code>null</code>,
     * then a {@link #createDefaultMixdownFile(org.branero.ui.ProjectMixdown.AudioFileFormatType) default file}
     * is used.
     * @param audioFileFormatType The audio file format.   
     * @param startFrame The first frame to render
     * @param endFrame The last frame to render (exclusive). When negative, the
     * end frame is set to the maximum frame of the project.
     * @return The file. If no mixdown could be made, because the
     * end frame is not greater than the start frame, then <code>null</code> is
     * returned.
     * @throws java.io.IOException
     */
    public File createMixdown(File file, final AudioFileFormatType audioFileFormatType, long startFrame, long endFrame) throws IOException {

        if (file == null) {
            file = createDefaultMixdownFile(audioFileFormatType); // the ending of the format written
        }

        // Order matters: the end frame is resolved first so that a start beyond it can be pulled
        // back to it. Example: start 500 and end 300 give start 300 and a frame count of 0. Null
        // is then returned and no file is opened.
        if (endFrame < 0) {
            endFrame = project.getMaxFrame();
        }
        if (startFrame < 0) {
            startFrame = 0;
        }
        if (startFrame > endFrame) {
            startFrame = endFrame;
        }

        final long frameCount = endFrame - startFrame;

        if (frameCount <= 0) {
            return null;
        }

        // The reader is built before any output stream is opened. With no playback tracks it
        // throws IllegalStateException and no file is created.
        final AudioDataReader mix = createAudioDataReader();

        final AudioFormat audioFormat = project.getAudioFormat();

        AudioDataWriter writer;

        final BufferedOutputStream bos;

        switch (audioFileFormatType) {
            case Raw:
                bos = new BufferedOutputStream(new FileOutputStream(file));
                writer = new RawAudioDataWriter(audioFormat, bos);
                break;
            case Aifc:
            case Snd:
            case Au:
                bos = new BufferedOutputStream(new FileOutputStream(file));
                writer = new FileAudioDataWriter(audioFormat, audioFileFormatType.getType(), bos);
                break;
            case Aiff:
            case Wave:
                bos = new BufferedOutputStream(new FileOutputStream(file));
                // The predicted length equals frameCount, the number of frames the loop writes
                // when it is neither cancelled nor ended early by the source.
                final FileAudioDataWriter fileAudioDataWriter =
                        new FileAudioDataWriter(audioFormat, audioFileFormatType.getType(), bos);

                // always prediction of the length when using wave and aiff
                fileAudioDataWriter.setPredictedLengthInFrames(endFrame - startFrame);

                writer = fileAudioDataWriter;
                break;
            default:
                // Reached only by a constant that has no case above.
                return null;
        }

        // jumps to the start frame
        mix.seek(startFrame);

        // Listeners receive the clamped frames, not the requested ones.
        fireMixdownStarted(file, audioFileFormatType, startFrame, endFrame);

        final int[] sampleBuffer = new int[AudioMixer.getInstance().getPlaybackBufferSizeInSamples()];
        // Positions are counted in samples with two samples per frame, so frame 1000 is sample
        // 2000. Progress reports divide by 2 again.
        long readSamples = startFrame * 2;
        final long endSample = endFrame * 2;
        // The flag is reset here, so cancel() called before this point has no effect. A cancel
        // during the loop stops writing, and the partial output is still closed and reported as
        // finished.
        cancel = false;

        int sampleLen = 0;
        while (!cancel) {

            sampleLen = mix.read(sampleBuffer);

            // End of source stops the loop even if endFrame was not reached. The finished event
            // then reports the frames actually read.
            if (sampleLen == -1) {
                break;
            }

            // truncating the last samples, so that nothing exceeding the rendering
            // region is written out
            if (readSamples + sampleLen > endSample) {
                // The cast cannot overflow because the result is smaller than the sampleLen just
                // read. Example: endSample 2000, readSamples 1900 and 256 read give 100 written.
                sampleLen = (int) (endSample - readSamples);
            }

            writer.write(sampleBuffer, 0, sampleLen);

            readSamples += sampleLen;
            
            fireMixdownUpdated(readSamples / 2);

            if (readSamples >= endSample) {
                break;
            }
        }

        // The writer is closed before the stream it wraps.
        mix.stop();
        mix.close();
        writer.close();
        bos.close();

        fireMixdownFinished(readSamples / 2);


        return file;
    }

    /**
     * Creates a default mixdown file name relative to the project file.
     *
     * @param type the audio file format type.
     * @return The file in default mixdown format relative to the audio project
     * file with the current timestamp in its name.
     * The format is <code>&lt;AudioProjectName&gt;Mixdown&lt;TimeStamp&gt;&lt;Extension&gt;</code>
     * where the audio project name is adjusted so that spaces are replaced be underscores.
     */
    public File createDefaultMixdownFile(AudioFileFormatType type) {

        if (type == null) {
            type = AudioFileFormatType.Raw;
        }

        String name = project.getName();

        if (name == null) {
            name = ""; // AudioProject.name is optional 
        } else {
            name = name.replace(' ', '_');
        }

        // Second resolution. A project named "My Song" gives My_SongMixdown followed by 14 digits
        // and the file ending.
        final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

        final File file = project.getRelativeFile(name + "Mixdown" + df.format(new Date()) + type.getFileEnding());

        return file;
    }

    /**
     * Cancels the the mixdown creation.
     */
    public void cancel() {
        // Only stops a mixdown that is already in its write loop, because createMixdown resets the
        // flag before the loop.
        cancel = true;
    }

    /**
     * Creates an audio data reader which does not contain any start and end frame.
     * @return The audio data reader which contains all tracks in the project
     * @throws java.io.IOException
     */
    public AudioDataReader createAudioDataReader() throws IOException {
        return createAudioDataReader(null);
    }

    /**
     * Creates an audio data reader for playback
     * @param frameObserver The observer for the creation of the audio data reader
     * @return The audio data reader which contains all playback tracks in the project
     * @throws java.io.IOException
     */
    private AudioDataReader createAudioDataReader(final FrameObserver frameObserver) throws IOException {
        final Collection<AudioTrack> playbackTracks = project.getPlaybackTracks();

        if (playbackTracks.isEmpty()) {
            throw new IllegalStateException("No tracks for playback available.");
        }

        return createAudioDataReader(playbackTracks, frameObserver);
    }

    /**
     * Creates a limited audio data reader mixing the specified tracks through the
     * master audio device chain
     * @param tracks The tracks
     * @param frameObserver The listener for the creation. The frame values are
     * in respect to the default sampling rate.
     * @return The audio data reader
     * @throws java.io.IOException
     */
    private AudioDataReader createAudioDataReader(final Collection<AudioTrack> tracks, final FrameObserver frameObserver) throws IOException {

        if (tracks.isEmpty()) {
            throw new IllegalArgumentException("There are no tracks.");
        }

        final Collection<AudioDataReader> readers = new ArrayList<AudioDataReader>();

        for (final AudioTrack track : tracks) {

            // Tracks whose source device yields no reader are left out of the mix.
            final AudioDataReader sourceReader = track.getSourceAudioDevice().createAudioDataReader(project.getFrameRate(), project.getSampleSizeInBits(), frameObserver);

            if (sourceReader != null) {

                readers.add(track.getPlaybackAudioDeviceChain().createAudioDataReaderChain(sourceReader, project.getFrameRate(), project.getSampleSizeInBits(), frameObserver));
            }
        }

        // Each track chain is walked, and every Omitable reader in it gets omit(true).
        for (final AudioDataReader reader : readers) {
            omitRecursive(reader);
        }

        final AudioDataReader chain = new MixingAudioDataReader(readers);

        final AudioDataReader ret = project.getMasterAudioDeviceChain().createAudioDataReaderChain(chain,
                project.getFrameRate(), project.getSampleSizeInBits(), frameObserver);

        // The master chain gets the same treatment after being built on top of the mixer.
        omitRecursive(ret);

        // The limiter wraps the master chain last, so it acts on the final mixed signal.
        final LimitingAudioDataReader limiter = new LimitingAudioDataReader(ret, project.getSampleSizeInBits());

        return limiter;
    }

    private void omitRecursive(final AudioDataReader reader) {

        // Walks down through getSource while the reader is a chain link. The first reader that is
        // not a link ends the walk.
        if (reader instanceof Omitable) {
            ((Omitable) reader).omit(true);
        }

        if (reader instanceof AudioDataReaderChainLink) {
            omitRecursive(((AudioDataReaderChainLink) reader).getSource());
        }
    }

    private void fireMixdownStarted(final File file, final AudioFileFormatType audioFileFormatType, final long startFrame, final long endFrame) {

        // The listener set is created on first add, so firing does nothing until a listener has
        // been added.
        if (listeners == null) {
            return;
        }

        for (final ProjectMixdownListener listener : listeners) {
            listener.mixdownStarted(file, audioFileFormatType, startFrame, endFrame);
        }
    }

    private void fireMixdownUpdated(final long currentFrame) {

        if (listeners == null) {
            return;
        }

        for (final ProjectMixdownListener listener : listeners) {
            listener.mixdownUpdated(currentFrame);
        }
    }

    private void fireMixdownFinished(final long endFrame) {

        if (listeners == null) {
            return;
        }

        for (final ProjectMixdownListener listener : listeners) {
            listener.mixdownFinished(endFrame);
        }
    }

    public void addProjectMixdownListener(final ProjectMixdownListener listener) {
        if (listeners == null) {
            // LinkedHashSet notifies listeners in registration order and ignores a listener added
            // twice.
            listeners = new LinkedHashSet<ProjectMixdownListener>();
        }

        listeners.add(listener);
    }

    public void removeProjectMixdownListener(final ProjectMixdownListener listener) {
        // Removing before any add does nothing.
        if (listeners == null) {
            return;
        }

        listeners.remove(listener);
    }

    /**
     * Creates a {@link javax.swing.filechooser.FileFilter file filter} for the audio file format types
     * used by a mixdown representing the {@link AudioFileFormatType}
     * @return The file filter. Accepted files are using the file ending corresponding to
     * an {@link AudioFileFormatType audio file format type}.
     */
    public static FileFilter createFileFilter() {

        return new FileFilter() {

            @Override
            public String getDescription() {
                // Lists every ending, e.g. "*.raw, *.aifc, *.aiff, *.au, *.snd, *.wav".
                final StringBuilder sb = new StringBuilder();

                final AudioFileFormatType[] values = AudioFileFormatType.values();
                boolean first = true;
                for (final AudioFileFormatType audioFileFormatType : values) {
                    if (!first) {
                        sb.append(", ");
                    }
                    sb.append('*');
                    sb.append(audioFileFormatType.getFileEnding());
                    first = false;
                }

                return sb.toString();
            }

            @Override
            public boolean accept(final File f) {
                // Directories are always accepted, so the chooser can navigate through them.
                if (f.isDirectory()) {
                    return true;
                }

                final String name = f.getName();


                for (final AudioFileFormatType audioFileFormatType : AudioFileFormatType.values()) {
                    if (name.endsWith(audioFileFormatType.getFileEnding())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
