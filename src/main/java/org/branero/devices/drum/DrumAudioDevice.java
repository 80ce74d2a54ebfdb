/*
 * A source device that plays a drum rhythm from a schema file named relative to the project. It
 * caches the parsed schema and reloads it when the file's modification time is newer than the
 * cached schema's. On request it builds a DrumAudioDataReader wrapped in a
 * LimitingAudioDataReader, and keeps that reader so later schema, rhythm, tempo and repeat changes
 * are pushed into it. Setters record per-property change times, which synchronizeBy compares to
 * adopt a source device's schema or rhythm. Changes notify listeners, the performance hook and the
 * project's frame length.
 */
package org.branero.devices.drum;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.xml.parsers.ParserConfigurationException;

import org.branero.io.AudioDataReader;
import org.branero.io.FrameObserver;
import org.branero.io.LimitingAudioDataReader;
import org.branero.model.AbstractAudioDevice;
import org.branero.model.AudioDeviceProperty;
import org.branero.model.BinaryAudioProject;
import org.branero.model.BinaryDataset;
import org.branero.model.BinaryFileDataset;
import org.branero.model.BinarySynchronizable;
import org.branero.model.Performable;
import org.branero.model.SourceAudioDevice;
import org.branero.model.Synchronizable;
import org.branero.model.UserInterfaceContext;
import org.xml.sax.SAXException;

public class DrumAudioDevice extends AbstractAudioDevice implements
        SourceAudioDevice, BinarySynchronizable {
    private static final long serialVersionUID = 1L;

    /**
     * Keys under which the last change times of schema and rhythm are recorded and compared during
     * synchronization.
     */
    private static final String DRUM_SCHEMA_PROPERTY_NAME = "DrumSchema";
    private static final String DRUM_RHYTHM_PROPERTY_NAME = "Rhythm";

    /**
     * Path relative to the project; null until a schema is set, and reset to null when a
     * synchronization cannot load the source's schema.
     */
    private String drumSchemaFileName;

    private String drumRhythmName;

    /**
     * Declares the BPM property to the property system with a 20 to 350 range.
     */
    @AudioDeviceProperty(name = "BPM", min = 20, max = 350, symbol = '\u25D4', unit = "Bpm")
    private float beatsPerMinute = 80;

    @AudioDeviceProperty(name = "Repeat", symbol = '\u27F2', falseSymbol = '\u27F6')
    private boolean repeat;

    /**
     * Transient, so not serialized; holds the most recent reader from createAudioDataReader, and
     * is null before the first call.
     */
    transient private DrumAudioDataReader drumReader;

    transient private Collection<DrumAudioDeviceListener> listeners;

    /**
     * Transient, so after deserialization it is rebuilt on demand by isAudioDataAvailable.
     */
    transient private DrumSchema cachedDrumSchema;

    public DrumAudioDevice() {
    }

    @Override
    public AudioDataReader createAudioDataReader(float frameRate,
            int sampleSizeInBits, FrameObserver frameObserver) {

        // Throws IllegalStateException when no schema containing the current rhythm can be loaded.
        DrumSchema drumSchema = getDrumSchema();
        DrumRhythm rhythm = drumSchema.getDrumRhythmByName(drumRhythmName);
        drumReader = new DrumAudioDataReader(drumSchema, rhythm,
                beatsPerMinute, frameRate);
        // Copied because a new reader starts with repeat off.
        drumReader.setRepeat(repeat);

        // The reader adds clips together without limits, so its output goes through the limiting
        // reader for the project's sample size.
        AudioDataReader reader = new LimitingAudioDataReader(drumReader,
                sampleSizeInBits);
        return reader;
    }

    void setDrumSchemaFile(File drumSchemaFile) throws FileNotFoundException,
            IOException, DrumSchemaFormatException,
            UnsupportedAudioFileException, SAXException,
            ParserConfigurationException {

        if (drumSchemaFile == null) {
            throw new IllegalArgumentException(
                    "Drum schema file must not be null.");
        }

        // Loading first means a bad file throws before any state changes. The loaded schema is
        // discarded; the cache is reloaded from the new name, at once if a reader exists.
        DrumSchema schema = loadDrumSchema(drumSchemaFile);

        String oldDrumSchemaFileName = drumSchemaFileName;
        // Stored relative to the project, so equality below compares relative paths.
        String newDrumSchemaFileName = audioProject
                .getRelativePath(drumSchemaFile.getAbsolutePath());

        // Choosing the same file again does nothing: no reload, no rhythm reset, no events.
        if (!isEqual(oldDrumSchemaFileName, newDrumSchemaFileName)) {

            drumSchemaFileName = newDrumSchemaFileName;
            setAudioDeviceValueLastChangeTime(DRUM_SCHEMA_PROPERTY_NAME,
                    System.currentTimeMillis());

            // choose first rhythm
            Collection<String> drumRhythmNames = schema.getDrumRhythmNames();
            // Takes the first name in the schema's iteration order; an empty rhythm collection
            // makes next() throw NoSuchElementException.
            drumRhythmName = drumRhythmNames.iterator().next();
            setAudioDeviceValueLastChangeTime(DRUM_RHYTHM_PROPERTY_NAME,
                    System.currentTimeMillis());

            // Cleared so that isAudioDataAvailable, called through updateReader, loads the schema
            // again from the new name.
            cachedDrumSchema = null;
            updateReader();

            fireDrumSchemaFileNameChanged();
            fireDrumRhythmChanged();
            firePerformanceRelevantAudioDevicePropertyChanged();
            audioProject.changeFrameLength();
            fireBinaryChanged(new BinaryAudioProject(audioProject));
        }
    }

    private void fireDrumSchemaFileNameChanged() {
        // The listener set is created lazily and is transient, so it can be null.
        if (listeners == null) {
            return;
        }

        for (DrumAudioDeviceListener listener : listeners) {
            listener.drumSchemaFileNameChanged(drumSchemaFileName);
        }
    }

    private DrumSchema getDrumSchema() {
        // isAudioDataAvailable loads or refreshes the cache as a side effect, so this call can
        // read the file.
        if (!isAudioDataAvailable()) {
            throw new IllegalStateException("Drum schema is not available.");
        }
        return cachedDrumSchema;
    }

    private DrumSchema loadDrumSchema(File drumSchemaFile)
            throws FileNotFoundException, IOException,
            DrumSchemaFormatException, UnsupportedAudioFileException,
            SAXException, ParserConfigurationException {
        String projectPath = audioProject.getProjectPath();

        String schemaFileName = drumSchemaFile.getName();
        DrumSchema ret;

        // Files ending in .h2song go through HydrogenDrumSchemaReader with the clip search paths;
        // any other name is read by DrumSchema.readDrumSchema.
        if (schemaFileName.endsWith(".h2song")) {

            FileInputStream fis = new FileInputStream(drumSchemaFile);
            BufferedInputStream bis = new BufferedInputStream(fis);

            Collection<File> clipSearchPaths = DrumSettings.getInstance()
                    .getClipSearchPaths();

            // The project directory is added to the paths used to find clips.
            clipSearchPaths.add(new File(projectPath));

            try {
                HydrogenDrumSchemaReader hydrogenDrumSchemaReader = new HydrogenDrumSchemaReader(
                        bis, clipSearchPaths);
                ret = hydrogenDrumSchemaReader.getSchema();

                // Strips the 7-character .h2song suffix, so song.h2song writes a text dump
                // song-gen.txt into the project directory.
                File dump = new File(projectPath, schemaFileName.substring(0,
                        schemaFileName.length() - 7)
                        + "-gen.txt");
                BufferedWriter bw = new BufferedWriter(new FileWriter(dump));
                bw.write(ret.toString());
                bw.close();
            } finally {
                // Input streams are closed even when parsing throws.
                bis.close();
                fis.close();
            }

        } else {
            FileReader fr = new FileReader(drumSchemaFile);
            try {
                ret = DrumSchema.readDrumSchema(fr, new File(projectPath),
                        drumSchemaFile.getParentFile());
            } finally {
                fr.close();
            }
        }

        // Stamped with the file's time so isAudioDataAvailable can detect a later edit.
        ret.setLastModified(drumSchemaFile.lastModified());
        return ret;
    }

    void setDrumRhythm(String drumRhythmName) {
        String oldDrumRhythmName = this.drumRhythmName;

        // An unchanged name does nothing; the name is not checked against the schema here.
        if (!isEqual(oldDrumRhythmName, drumRhythmName)) {

            this.drumRhythmName = drumRhythmName;
            setAudioDeviceValueLastChangeTime(DRUM_RHYTHM_PROPERTY_NAME,
                    System.currentTimeMillis());

            updateReader();
            firePerformanceRelevantAudioDevicePropertyChanged();
            audioProject.changeFrameLength();
        }
    }

    private void updateReader() {
        // Without a reader or a loadable schema nothing is pushed; createAudioDataReader applies
        // the stored values later.
        if (drumReader != null && isAudioDataAvailable()) {
            DrumSchema drumSchema = getDrumSchema();
            DrumRhythm rhythm = drumSchema.getDrumRhythmByName(drumRhythmName);
            drumReader.setDrumSchemaAndRhythm(drumSchema, rhythm);
        }
    }

    private void fireDrumRhythmChanged() {
        if (listeners == null) {
            return;
        }

        for (DrumAudioDeviceListener listener : listeners) {
            listener.drumRhythmNameChanged(drumRhythmName);
        }
    }

    void setBeatsPerMinute(float beatPerMinute) {
        // No range check here; the reader maps a non-positive tempo to 1 per minute.
        beatsPerMinute = beatPerMinute;

        if (drumReader != null) {
            drumReader.setPulsesPerMinute(beatPerMinute);
        }

        firePerformanceRelevantAudioDevicePropertyChanged();
        audioProject.changeFrameLength();
    }

    void setRepeat(boolean repeat) {
        this.repeat = repeat;

        if (drumReader != null) {
            drumReader.setRepeat(repeat);
        }

        firePerformanceRelevantAudioDevicePropertyChanged();
        audioProject.changeFrameLength();
    }

    Collection<String> getDrumRhythmNames() {
        // LinkedHashSet keeps the schema's order; the result is empty when no schema can be
        // loaded.
        Collection<String> ret = new LinkedHashSet<String>();
        if (isAudioDataAvailable()) {
            DrumSchema drumSchema = getDrumSchema();
            ret.addAll(drumSchema.getDrumRhythmNames());
        }
        return ret;
    }

    @Override
    public long getMaxFrame() {
        // -1 signals that no length is known.
        if (!isAudioDataAvailable()) {
            return -1;
        }

        DrumSchema drumSchema = getDrumSchema();
        DrumRhythm rhythm = drumSchema.getDrumRhythmByName(drumRhythmName);

        // A throwaway reader computes one pass of the rhythm at the current tempo and project
        // frame rate, whatever the repeat setting.
        DrumAudioDataReader drumReader = new DrumAudioDataReader(drumSchema,
                rhythm, beatsPerMinute, audioProject.getFrameRate());
        drumReader.setRepeat(repeat);

        long rhythmFrameCount = drumReader.getRhythmFrameCount();
        drumReader.close();

        return rhythmFrameCount;
    }

    @Override
    protected UserInterfaceContext<DrumAudioDevice> createUserInterfaceContext() {
        return new DrumUserInterfaceContext();
    }

    @Override
    public boolean isRecordable() {
        return false;
    }

    @Override
    public Performable getPerformable() {
        return null;
    }

    @Override
    public String getName() {
        return "Drum";
    }

    @Override
    public Collection<BinaryDataset> getAllBinaryDatasets() {
        // Contains the schema file if it exists, plus every clip file that exists and can be read.
        Collection<BinaryDataset> ret = new HashSet<BinaryDataset>();

        if (drumSchemaFileName != null) {
            File schemaFile = audioProject.getRelativeFile(drumSchemaFileName);

            if (schemaFile.exists()) {
                ret.add(new BinaryFileDataset(audioProject, schemaFile));
            }
        }

        if (isAudioDataAvailable()) {
            DrumSchema drumSchema = getDrumSchema();
            for (DrumClip clip : drumSchema.getClips()) {
                File clipFile = clip.getFile();

                if (clipFile.exists() && clipFile.canRead()) {
                    ret.add(new BinaryFileDataset(audioProject, clipFile));
                }
            }
        }

        return ret;
    }

    @Override
    public void synchronizeBy(Synchronizable source) {
        // Base properties are synchronized before the schema and rhythm.
        super.synchronizeBy(source);

        if (!(source instanceof DrumAudioDevice)) {
            return;
        }

        DrumAudioDevice sourceDevice = (DrumAudioDevice)source;

        long sourceRhythmChangeTime = sourceDevice
                .getAudioDeviceValueLastChangeTime(DRUM_RHYTHM_PROPERTY_NAME);
        long rhythmChangeTime = getAudioDeviceValueLastChangeTime(DRUM_RHYTHM_PROPERTY_NAME);

        // If the schema differs, greaterOrBothZero on the two schema change times decides whether
        // the source's choice is taken.
        if (!isEqual(sourceDevice.drumSchemaFileName, drumSchemaFileName)) {

            long sourceSchemaChangeTime = sourceDevice
                    .getAudioDeviceValueLastChangeTime(DRUM_SCHEMA_PROPERTY_NAME);
            long schemaChangeTime = getAudioDeviceValueLastChangeTime(DRUM_SCHEMA_PROPERTY_NAME);

            if (greaterOrBothZero(sourceSchemaChangeTime, schemaChangeTime)) {
                // versuchen, das DrumSchema zu laden und das im
                // sourceDevice eingestellte Rhythm darin zu finden

                DrumSchema schema = loadDrumSchemaIfAvailable(
                        sourceDevice.drumSchemaFileName,
                        sourceDevice.drumRhythmName);

                if (schema != null) {
                    // Name, rhythm and both change times are copied from the source, so the
                    // devices agree and a later sync does not flip them back.
                    drumSchemaFileName = sourceDevice.drumSchemaFileName;
                    setAudioDeviceValueLastChangeTime(
                            DRUM_SCHEMA_PROPERTY_NAME, sourceSchemaChangeTime);

                    drumRhythmName = sourceDevice.drumRhythmName;
                    setAudioDeviceValueLastChangeTime(DRUM_RHYTHM_PROPERTY_NAME,
                            sourceRhythmChangeTime);

                    // The freshly loaded schema becomes the cache directly, so no second load is
                    // needed.
                    cachedDrumSchema = schema;

                    updateReader();
                    fireDrumSchemaFileNameChanged();
                    fireDrumRhythmChanged();
                    firePerformanceRelevantAudioDevicePropertyChanged();
                    audioProject.changeFrameLength();

                } else {
                    // The source's schema is missing or lacks its rhythm: this device drops its
                    // own schema too, but keeps its rhythm name.
                    drumSchemaFileName = null;
                    cachedDrumSchema = null;
                    fireBinaryChanged(new BinaryAudioProject(audioProject));
                }
            }

        } else if (!isEqual(sourceDevice.drumRhythmName, drumRhythmName)) {

            // die gleiche Datei, aber anderes Rhythm

            if (greaterOrBothZero(sourceRhythmChangeTime, rhythmChangeTime)) {

                // Same file, different rhythm: only the name and its change time are taken,
                // without reloading the schema.
                drumRhythmName = sourceDevice.drumRhythmName;
                setAudioDeviceValueLastChangeTime(DRUM_RHYTHM_PROPERTY_NAME,
                        sourceRhythmChangeTime);

                updateReader();
                fireDrumRhythmChanged();
                firePerformanceRelevantAudioDevicePropertyChanged();
                audioProject.changeFrameLength();
            }
        }
    }

    @Override
    public boolean isAudioDataAvailable() {
        // A missing file gives -1 from getDrumSchemaFileLastModified, so the cached schema stays
        // in use.
        if (cachedDrumSchema != null) {

            if (getDrumSchemaFileLastModified() > cachedDrumSchema
                    .getLastModified()) {

                // The reload yields null if the edited file no longer contains the rhythm, which
                // clears the cache and makes this return false.
                cachedDrumSchema = loadDrumSchemaIfAvailable(drumSchemaFileName,
                        drumRhythmName);

                return cachedDrumSchema != null;
            }

            return true;
        }

        // Without a cache, every call tries to load again until one succeeds.
        DrumSchema schema = loadDrumSchemaIfAvailable(drumSchemaFileName,
                drumRhythmName);

        if (schema != null) {
            cachedDrumSchema = schema;
            return true;
        }
        return false;
    }

    private long getDrumSchemaFileLastModified() {
        if (drumSchemaFileName != null) {
            File schemaFile = audioProject.getRelativeFile(drumSchemaFileName);

            if (schemaFile.exists()) {
                return schemaFile.lastModified();
            }
        }
        // -1 when no name is set or the file does not exist.
        return -1;
    }

    /**
     * @return <code>null</code> wenn das File nicht existiert oder das Rhythm
     *         darin nicht gefunden wird. Wenn eine
     *         {@link DrumSchemaFormatException} oder eine andere
     *         {@link Exception} fliegt, wird der Stacktrace ausgedruckt und
     *         null zurückgegeben.
     */
    private DrumSchema loadDrumSchemaIfAvailable(String drumSchemaFileName,
            String drumRhythmName) {

        if (drumSchemaFileName == null || drumRhythmName == null) {
            return null;
        }

        File schemaFile = audioProject.getRelativeFile(drumSchemaFileName);

        if (!schemaFile.exists()) {
            return null;
        }

        try {
            DrumSchema schema = loadDrumSchema(schemaFile);

            if (!schema.hasDrumRhythm(drumRhythmName)) {
                return null;
            }

            return schema;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    void addDrumAudioDeviceListener(DrumAudioDeviceListener listener) {
        if (listeners == null) {
            // LinkedHashSet ignores duplicate registrations and notifies in registration order.
            listeners = new LinkedHashSet<DrumAudioDeviceListener>();
        }

        listeners.add(listener);
    }

    void removeDrumAudioDeviceListener(DrumAudioDeviceListener listener) {
        if (listeners == null) {
            // Nothing has been added yet, so there is nothing to remove.
            return;
        }

        listeners.remove(listener);
    }

    String getDrumSchemaFileName() {
        return drumSchemaFileName;
    }

    String getDrumRhythmName() {
        return drumRhythmName;
    }
}
