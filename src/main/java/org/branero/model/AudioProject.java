/*
 * Holds the audio format shared by a project (sample rate, sample size, byte order, channels), its
 * tracks and a master device chain, and saves the whole object through ObjectStore to a file
 * ending in ".audio". Each format setter acts only when the value really changes: it stamps a
 * change time and notifies the change listeners. synchronizeBy uses those stamps to merge another
 * copy that has the same identifier, creating or syncing tracks and dropping any track either copy
 * recorded as removed. New tracks and projects can be built from templates, with devices cloned
 * per template device. After load, initializeAudioDevices hands every device a reference to this
 * project.
 */
package org.branero.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

/**
 * Aggregates other Audio Objects.
 */
public class AudioProject implements Serializable, BinaryDatasetProvider {

	private static final long serialVersionUID = 1L;
	public static final String FILEENDING = ".audio";
	
	/**
	 * Every *ChangeTime field stays 0 until its setter sees a real change. synchronizeBy compares
	 * these stamps, so 0 means "never changed in this copy".
	 */
	private String name;
	private long nameChangeTime;

	/**
	 * The frame rate is the sample rate, so this default also drives the seconds and frames
	 * conversions and the one-second position steps.
	 */
	private int sampleRate = 44100;
	private long sampleRateChangeTime;
	
	private int sampleSizeInBits = 16;
	private long sampleSizeInBitsChangeTime;
	
	private boolean bigEndian = true;
	private long bigEndianChangeTime;

	private AudioChannels channels = AudioChannels.Stereo;
	private long channelsChangeTime;

	/**
	 * Null whenever the project has no tracks. addAudioTrack creates the set and removeAudioTrack
	 * sets it back to null after the last removal, so every reader must handle null or go through
	 * getAudioTracks.
	 */
	private Collection<AudioTrack> tracks;
	/**
	 * Only the path constructor creates this chain. The no-argument constructor leaves it null,
	 * and methods such as findAudioDeviceChainByIdentifier and getAllBinaryDatasets dereference it
	 * without a check.
	 */
	private AudioDeviceChain masterAudioDeviceChain;
	/**
	 * May be null. getProjectPath derives it from projectFile and adds a trailing separator. store
	 * sets it to null when it equals the target file's own folder.
	 */
	private String projectPath;
	private String templateFileName;
	private long framePosition;
	/**
	 * One shared properties object per device class, created lazily by getAudioDeviceProperties.
	 */
	private Map<Class<? extends AudioDevice>, Serializable> audioDeviceProperties;
	/**
	 * Generated once per instance. synchronizeBy merges only projects whose identifiers are equal.
	 */
	private String identifier = IdentifierGenerator.generateIdentifier();
	/**
	 * Identifiers of tracks removed from this copy. Nothing shown ever clears it, so during
	 * synchronizeBy a removed track is neither recreated from another copy nor kept there.
	 */
	private Collection<String> removedAudioTrackIdentifiers;
	private long lastSyncTime;
	
	/**
	 * Read lazily from the "file.separator" system property by whichever method needs it first.
	 */
	private transient String fileSeparator;
	private transient File projectFile;
	private transient Collection<AudioProjectListener> audioProjectChangeListeners;
	private transient Collection<AudioProjectLifecycleListener> audioProjectLifecycleListeners;
	/**
	 * Cached by getTemplateProject after the first successful load. setTemplateFileName does not
	 * reset it.
	 */
	private transient AudioProject templateProject;
	private transient PerformanceManager performanceManager;

	@Deprecated
	AudioProject() {
		super();
	}
	
	public AudioProject(String projectPath) {
		super();
		// The chain receives this project as its owner.
		this.masterAudioDeviceChain = new AudioDeviceChain(this);
		this.projectPath = projectPath;
	}
	
	/**
	 * Delivers all audio tracks in the project which must be mixed in playback mode.
	 *  
	 * @return Returns all project tracks not selected for recording whose source audio device provides audio data.
	 */
	public Collection<AudioTrack> getPlaybackTracks() {
		// A LinkedHashSet keeps the project's track order for the mixer.
		Collection<AudioTrack> ret = new LinkedHashSet<AudioTrack>();
		for (AudioTrack track : getAudioTracks()) {
			SourceAudioDevice sourceAudioDevice = track.getSourceAudioDevice();
			// A track is skipped if it is armed for recording (it belongs to getRecordTracks), has
			// no source device, or its source reports no audio data.
			if (track.isSelectedForRecording() || sourceAudioDevice == null || !sourceAudioDevice.isAudioDataAvailable()) {
				continue;
			}
			ret.add(track);
		}
		return ret;
	}

	/**
	 * Delivers all audio tracks in the project which must be mixed in record mode.
	 *  
	 * @return Returns all project tracks which are selected for recording.
	 */
	public Collection<AudioTrack> getRecordTracks() {
		Collection<AudioTrack> ret = new LinkedHashSet<AudioTrack>();
		for (AudioTrack track : getAudioTracks()) {
			if (track.isSelectedForRecording()) {
				ret.add(track);
			}
		}
		return ret;
	}
	
	/**
	 * Loads an audio project.
	 * @param file The permanent storage of the audio project which will be loaded.
	 * @return Returns the loaded audio project.
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException 
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 */
	public static AudioProject load(File file) throws IOException, IllegalAccessException, ClassNotFoundException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		// Closing the BufferedReader in finally also closes the wrapped FileReader, so the second
		// close does nothing more. A read error still releases the file.
		FileReader fileReader = new FileReader(file);
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		AudioProject ret;
		try {
			ret = (AudioProject)ObjectStore.readObject(bufferedReader);
		} finally {
			bufferedReader.close();
			fileReader.close();
		}
		ret.setProjectFile(file);
		// A loaded project without a stored path takes the file's folder; for a bare name such as
		// "demo.audio" it takes the absolute working directory instead.
		if (ret.getProjectPath() == null) {
			if (file.getParent() != null) {
				ret.setProjectPath(file.getParent());
			} else {
				ret.setProjectPath(new File(new File("").getAbsolutePath()).getAbsolutePath());
			}
		}
		// Runs last, after the file and path are set, so every device is initialized against the
		// fully loaded project.
		ret.initializeAudioDevices();
		return ret;
	}
	
	/**
	 * Visits each track's source device, then its playback and capture chains, and finally the
	 * master chain. A null source or chain is skipped.
	 */
	void initializeAudioDevices() {
		for (AudioTrack track : getAudioTracks()) {
			SourceAudioDevice sourceAudioDevice = track.getSourceAudioDevice();
			if (sourceAudioDevice != null) sourceAudioDevice.initialize(this);
			initializeAudioDevices(track.getPlaybackAudioDeviceChain());
			initializeAudioDevices(track.getCaptureAudioDeviceChain());
		}
		initializeAudioDevices(getMasterAudioDeviceChain());
	}
	
	private void initializeAudioDevices(AudioDeviceChain chain) {
		if (chain == null) {
			return;
		}
		for (ChainableAudioDevice device : chain.getAudioDevices()) {
			device.initialize(this);
		}
	}
	
	/**
	 * Writes the audio project to the original file.
	 * @throws IOException
	 */
	public void store() throws IOException {
		store(true);
	}
	
	/**
	 * Writes the audio project to the original file.
	 * @param createBackupFile 
	 * @throws IOException
	 */
	synchronized public void store(boolean createBackupFile) throws IOException {
		// Fails before any file I/O when the project was neither loaded nor stored before.
		if (projectFile == null) throw new IllegalStateException("There is no project file associated with this project (" + getUniqueName() + ").");
		store(projectFile, createBackupFile);
	}
	
	/**
	 * Writes the audio project to a specific file.
	 * @param file The permanent storage where the audio project will be stored.
	 * @throws IOException
	 */
	synchronized private void store(File file, boolean createBackupFile) throws IOException {
		if (fileSeparator == null) {
			fileSeparator = System.getProperty("file.separator");
		}
		// Example: for file "/music/demo.audio" the parent plus separator is "/music/". If the
		// project path is also "/music/", it is not stored, because load and getProjectPath
		// rebuild it from the file's location. getProjectPath may itself fill projectPath from
		// projectFile first.
		if (projectPath != null && getProjectPath().equals(file.getParent() + fileSeparator)) {
			projectPath = null;
		}
		// Only a ".audio" suffix is removed. "/x/demo.wav" becomes "/x/demo.wav.audio", while
		// "/x/demo.audio" stays "/x/demo.audio".
		String filePathWithoutFileEnding = file.getAbsolutePath();
		if (filePathWithoutFileEnding.endsWith(FILEENDING)) {
			filePathWithoutFileEnding = filePathWithoutFileEnding.substring(0, filePathWithoutFileEnding.length() - FILEENDING.length());
		}
		// The project is first written to a ".tmp" sibling, so an exception while writing leaves
		// the existing project file untouched.
		File tempFile = new File(filePathWithoutFileEnding + ".tmp");
		FileWriter fileWriter = new FileWriter(tempFile);
		PrintWriter pw = new PrintWriter(fileWriter);
		ObjectStore.writeObject(this, pw);
		pw.close();
		fileWriter.close();
		File projectFile = new File(filePathWithoutFileEnding + FILEENDING);
		// Rotates the backup: the old ".bak" is deleted and the current project file is renamed to
		// ".bak". Failures are only printed to stderr and do not stop the store.
		if (createBackupFile) {
			File bakFile = new File(filePathWithoutFileEnding + ".bak");
			if (bakFile.exists() && !bakFile.delete()) {
				System.err.println("backup file can not be deleted");
			}
			if (projectFile.exists() && !projectFile.renameTo(bakFile)) {
				System.err.println("project file can not be renamed to backup file");
			}
		}
		// Deletes any remaining target, because File.renameTo is not guaranteed to replace an
		// existing file on every platform.
		if (projectFile.exists()) {
			if (!projectFile.delete()) {
				System.err.println("project file can not be deleted");
			}
		}
		// If this rename fails, the written ".tmp" file remains and the exception propagates. The
		// previous file may already have been moved to ".bak" or deleted.
		if (!tempFile.renameTo(projectFile)) {
			throw new RuntimeException("Can not rename the file '" + tempFile.getAbsolutePath() + "' to '" + projectFile.getAbsolutePath() + "'");
		}
		// Afterwards projectFile always points to the normalized ".audio" name, which later
		// store() calls reuse.
		setProjectFile(projectFile);
	}

	public AudioProject getTemplateProject() throws IOException, IllegalAccessException, ClassNotFoundException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		// The template is loaded at most once per instance. Loading errors propagate to the
		// caller.
		if (templateProject == null && templateFileName != null) {
			templateProject = load(new File(templateFileName));
		}
		return templateProject;
	}

	/**
	 * Picks the template track at the same position as the track count. Example: a project with 2
	 * tracks and a template with 4 uses template index 2; a template with 2 tracks uses its last
	 * one. With no template, or a template without tracks, a blank track is built.
	 */
	public AudioTrack addNewAudioTrack(AudioProject projectTemplate) throws InstantiationException, IllegalAccessException {
		AudioTrack track = null;
		if (projectTemplate != null) {
			AudioTrack[] trackTemplates = projectTemplate.getAudioTracks().toArray(new AudioTrack[0]);
			int projectTrackCount = getAudioTracks().size();
			if (trackTemplates.length > projectTrackCount) {
				AudioTrack template = trackTemplates[projectTrackCount];
				track = addNewAudioTrack(template);
			} else if (trackTemplates.length > 0) {
				AudioTrack template = trackTemplates[trackTemplates.length - 1];
				track = addNewAudioTrack(template);
			}
		}
		if (track == null) {
			track = new AudioTrack(this);
		}
		return track;
	}

	/**
	 * Any failure to load the template is swallowed here and yields a track without a template.
	 */
	public AudioTrack addNewAudioTrack() throws InstantiationException, IllegalAccessException {
		AudioProject templateAudioProject;
		try {
			templateAudioProject = getTemplateProject();
		} catch (Exception ex) {
			templateAudioProject = null;
		}
		return addNewAudioTrack(templateAudioProject);
	}
	
	/**
	 * Read-only wrapper around the live set, so iterating it while tracks are added or removed
	 * fails. Callers that remove tracks in a loop must copy it first.
	 */
	public Collection<AudioTrack> getAudioTracks() {
		if (tracks == null) {
			return Collections.unmodifiableCollection(new LinkedHashSet<AudioTrack>());
		}
		return Collections.unmodifiableCollection(tracks);
	}

	/**
	 * Unlike getAudioTracks, this returns a snapshot, so later enable changes and added tracks do
	 * not show up in it.
	 */
	public Collection<AudioTrack> getEnabledAudioTracks() {
		if (tracks == null) {
			return Collections.unmodifiableCollection(new LinkedHashSet<AudioTrack>());
		}
		Collection<AudioTrack> ret = new LinkedHashSet<AudioTrack>();
		for (AudioTrack track : tracks) {
			if (track.isEnabled()) {
				ret.add(track);
			}
		}
		return Collections.unmodifiableCollection(ret);
	}

	/**
	 * Both checks run before anything changes, so a rejected track leaves the set, its owner and
	 * the listeners untouched. Duplicates are rejected by equality and also by identifier.
	 */
	public void addAudioTrack(AudioTrack track) {
		if (tracks == null) {
			tracks = new LinkedHashSet<AudioTrack>();
		}
		if (tracks.contains(track)) throw new IllegalArgumentException("This project does already contain the track.");
		String trackIdentifier = track.getIdentifier();
		for (AudioTrack audioTrack : tracks) {
			if (audioTrack.getIdentifier().equals(trackIdentifier)) {
				throw new IllegalArgumentException("This project does already contain a track with the identifier '" + trackIdentifier + "'.");
			}
		}
		tracks.add(track);
		// The back-reference is set only after the track is in the set, and listeners are told
		// last.
		track.setAudioProject(this);
		fireAudioTrackAdded(track);
	}

	private void fireAudioTrackAdded(AudioTrack track) {
		if (audioProjectChangeListeners != null) {
			// Iterates over a copy so that a listener may add or remove listeners while it is
			// being notified.
			for (AudioProjectListener listener : new LinkedHashSet<AudioProjectListener>(audioProjectChangeListeners)) {
				listener.audioTrackAdded(track);
			}
		}
	}

	/**
	 * Does nothing at all, not even recording the identifier, when the project has no tracks.
	 * Otherwise the track is deleted, dropped and remembered as removed, and listeners are told
	 * after the set may have become null.
	 */
	public void removeAudioTrack(AudioTrack track) {
		if (tracks != null) {
			track.delete();
			tracks.remove(track);
			if (removedAudioTrackIdentifiers == null) {
				removedAudioTrackIdentifiers = new LinkedHashSet<String>();
			}
			removedAudioTrackIdentifiers.add(track.getIdentifier());
			if (tracks.isEmpty()) {
				tracks = null;				
			}
			fireAudioTrackRemoved(track);
		}
	}

	/**
	 * Matches by identifier, so it also answers correctly for a track object belonging to another
	 * copy of the project during synchronization.
	 */
	public boolean isRemoved(AudioTrack track) {
		return removedAudioTrackIdentifiers != null && removedAudioTrackIdentifiers.contains(track.getIdentifier());
	}

	private void fireAudioTrackRemoved(AudioTrack track) {
		if (audioProjectChangeListeners != null) {
			for (AudioProjectListener listener : new LinkedHashSet<AudioProjectListener>(audioProjectChangeListeners)) {
				listener.audioTrackRemoved(track);
			}
		}
	}

	public void decrementAudioTrackPositionIndex(AudioTrack audioTrack) {
		moveAudioTrackPosition(audioTrack, false);
	}

	public void incrementAudioTrackPositionIndex(AudioTrack audioTrack) {
		moveAudioTrackPosition(audioTrack, true);
	}

	/**
	 * The reordering itself happens in AudioDeviceChain.movePositionIndex. The event fires only
	 * when that call returns true; a foreign track or a null set is ignored.
	 */
	private void moveAudioTrackPosition(AudioTrack audioTrack, boolean increment) {
		if (tracks != null && tracks.contains(audioTrack) && AudioDeviceChain.movePositionIndex(audioTrack, tracks, increment)) {
			fireAudioTrackMoved(audioTrack);
		}
	}
	
	private void fireAudioTrackMoved(AudioTrack track) {
		if (audioProjectChangeListeners != null) {
			for (AudioProjectListener listener : new LinkedHashSet<AudioProjectListener>(audioProjectChangeListeners)) {
				listener.audioTrackMoved(track);
			}
		}
	}

	/**
	 * The name and format are copied straight into the fields, so no change times are stamped and
	 * no events fire. Master devices and tracks are cloned from the template.
	 */
	public static AudioProject createAudioProject(String projectPath, AudioProject template) throws InstantiationException, IllegalAccessException {
		AudioProject ret = new AudioProject(projectPath);
		if (template != null) {
			ret.bigEndian = template.bigEndian;
			ret.channels = template.channels;
			ret.name = template.name;
			ret.sampleRate = template.sampleRate;
			ret.sampleSizeInBits = template.sampleSizeInBits;
			AudioDeviceChain masterChain = ret.getMasterAudioDeviceChain();
			for (ChainableAudioDevice templateAudioDevice : template.getMasterAudioDeviceChain().getAudioDevices()) {
				masterChain.addAudioDevice(ret.createAudioDevice(templateAudioDevice));
			}
			for (AudioTrack templateTrack : template.getAudioTracks()) {
				// The returned track is not used here.
				ret.addNewAudioTrack(templateTrack);
			}
		}
		return ret;
	}

	/**
	 * Has side effects: it may fill projectPath from projectFile, and it always adds a trailing
	 * separator. Example: "/music" becomes "/music/". The result is null if neither a path nor a
	 * file is known.
	 */
	public String getProjectPath() {
		if (fileSeparator == null) {
			fileSeparator = System.getProperty("file.separator");
		}
		if (projectPath == null && projectFile != null) {
			projectPath = projectFile.getParent();
		}
		if (projectPath != null && !projectPath.endsWith(fileSeparator)) {
			projectPath += fileSeparator;
		}
		return projectPath;
	}

	/**
	 * Compares with the raw stored field and passes raw values to listeners, so "/music" against
	 * "/music/" counts as a change.
	 */
	public void setProjectPath(String path) {
		String oldPath = this.projectPath;
		this.projectPath = path;
		if (notEqual(oldPath, path)) {
			fireProjectPathChanged(oldPath, path);
		}
	}
	
	private void fireProjectPathChanged(String oldValue, String newValue) {
		if (audioProjectChangeListeners != null) {
			// Iterates the live listener set, unlike the track events, so a listener must not add
			// or remove listeners from this callback. The same holds for the other property events
			// below.
			for (AudioProjectListener listener : audioProjectChangeListeners) {
				listener.audioProjectPathChanged(oldValue, newValue);
			}
		}
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * notEqual treats null safely, so setting null over null fires nothing and stamps no time.
	 */
	public void setName(String name) {
		String oldName = this.name;
		this.name = name;
		if (notEqual(oldName, name)) { 
			nameChangeTime = System.currentTimeMillis();
			fireNameChanged(oldName, name);
		}
	}
	
	private void fireNameChanged(String oldValue, String newValue) {
		if (audioProjectChangeListeners != null) {
			for (AudioProjectListener listener : audioProjectChangeListeners) {
				listener.audioProjectNameChanged(oldValue, newValue);
			}
		}
	}
	
	public int getSampleRate() {
		return sampleRate;
	}
	
	/**
	 * Also changes getFrameRate and with it every conversion between seconds and frames.
	 */
	public void setSampleRate(int sampleRate) {
		int oldSampleRate = this.sampleRate;
		this.sampleRate = sampleRate;
		if (oldSampleRate != sampleRate) {
			sampleRateChangeTime = System.currentTimeMillis();
			fireSampleRateChanged(oldSampleRate, sampleRate);
		}
	}

	private void fireSampleRateChanged(int oldValue, int newValue) {
		if (audioProjectChangeListeners != null) {
			for (AudioProjectListener listener : audioProjectChangeListeners) {
				listener.audioProjectSampleRateChanged(oldValue, newValue);
			}
		}
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}
	
	public void setSampleSizeInBits(int sampleSizeInBits) {
		int oldSampleSize = this.sampleSizeInBits;
		this.sampleSizeInBits = sampleSizeInBits;
		if (oldSampleSize != sampleSizeInBits) {
			sampleSizeInBitsChangeTime = System.currentTimeMillis();
			fireSampleSizeInBitsChanged(oldSampleSize, sampleSizeInBits);
		}
	}

	private void fireSampleSizeInBitsChanged(int oldValue, int newValue) {
		if (audioProjectChangeListeners != null) {
			for (AudioProjectListener listener : audioProjectChangeListeners) {
				listener.audioProjectSampleSizeInBitsChanged(oldValue, newValue);
			}
		}
	}

	public AudioChannels getChannels() {
		return channels;
	}
	
	public void setChannels(AudioChannels channels) {
		AudioChannels oldChannels = this.channels;
		this.channels = channels;
		if (oldChannels != channels) { 
			channelsChangeTime = System.currentTimeMillis();
			fireChannelsChanged(oldChannels, channels);
		}
	}

	private void fireChannelsChanged(AudioChannels oldValue, AudioChannels newValue) {
		if (audioProjectChangeListeners != null) {
			for (AudioProjectListener listener : audioProjectChangeListeners) {
				listener.audioProjectChannelsChanged(oldValue, newValue);
			}
		}
	}

	public boolean isBigEndian() {
		return bigEndian;
	}
	
	public void setBigEndian(boolean bigEndian) {
		boolean oldBigEndian = this.bigEndian;
		this.bigEndian = bigEndian;
		if (oldBigEndian != bigEndian) {
			bigEndianChangeTime = System.currentTimeMillis();
			fireBigEndianChanged(oldBigEndian, bigEndian);
		}
	}

	private void fireBigEndianChanged(boolean oldValue, boolean newValue) {
		if (audioProjectChangeListeners != null) {
			for (AudioProjectListener listener : audioProjectChangeListeners) {
				listener.audioProjectBigEndianChanged(oldValue, newValue);
			}
		}
	}

	public int getFrameSizeInBytes() {
		// Integer arithmetic. Example: 16 bits with a channel count of 2 gives 32/8 = 4 bytes; 20
		// bits with a count of 1 truncates to 2.
		return sampleSizeInBits * channels.getChannelCount() / 8;
	}

	/**
	 * Example: 44100 Hz gives 22050.0.
	 */
	public float getNyquistFrequency() {
		return sampleRate / 2.0f;
	}
	
	public float getDynamicRange() {
		// Uses the largest positive sample value. Example: 16 bits gives 20·log10(32767) ≈ 90.3
		// dB. A size of 1 bit gives log10(0), which is negative infinity.
		return (float)(20 * Math.log10((1 << (sampleSizeInBits - 1)) - 1));
	}
	
	public AudioFormat getAudioFormat() {
		return AudioMixer.createAudioFormat(sampleRate, sampleSizeInBits, channels, bigEndian);
	}
	
	public File getProjectFile() {
		return projectFile;
	}
	
	public void setProjectFile(File projectFile) {
		this.projectFile = projectFile;
	}
	
	/**
	 * True when exactly one value is null, or when both are non-null and not equal by equals. Two
	 * nulls count as equal.
	 */
	static boolean notEqual(Object o1, Object o2) {
		return (o1 == null && o2 != null) || (o1 != null && !o1.equals(o2));
	}

	public long getFramePosition() {
		return framePosition;
	}

	/**
	 * The position is neither clamped nor validated. Nothing changes and no event fires when it
	 * equals the current position. IOException from listeners reaches the caller.
	 */
	public void setFramePosition(long framePosition) throws IOException {
		long oldFramePosition = this.framePosition;
		if (oldFramePosition != framePosition) {
			this.framePosition = framePosition;
			fireFramePositionChanged(oldFramePosition, framePosition);
		}
	}

	private void fireFramePositionChanged(long oldFramePosition, long newFramePosition) throws IOException {
		if (audioProjectChangeListeners != null) {
			// A copy, as in the other fire methods: the interface adds and removes listeners while
			// a performance moves the position.
			for (AudioProjectListener listener : new LinkedHashSet<AudioProjectListener>(audioProjectChangeListeners)) {
				listener.audioProjectFramePositionChanged(oldFramePosition, newFramePosition);
			}
		}
	}

	/**
	 * The longest source among enabled tracks only, or 0 when no enabled track has a source
	 * device.
	 */
	public long getMaxFrame() {
		long ret = 0;
		for (AudioTrack track : getAudioTracks()) {
			if (!track.isEnabled()) {
				continue;
			}
			SourceAudioDevice sourceAudioDevice = track.getSourceAudioDevice();
			if (sourceAudioDevice != null) {
				long trackLen = sourceAudioDevice.getMaxFrame();
				ret = Math.max(ret, trackLen);
			}
		}
		return ret;
	}

	/**
	 * Only notifies listeners. The length itself is always computed on demand by getMaxFrame.
	 */
	public void changeFrameLength() {
		fireFrameLengthChanged();
	}

	private void fireFrameLengthChanged() {
		if (audioProjectChangeListeners != null) {
			for (AudioProjectListener listener : new LinkedHashSet<AudioProjectListener>(audioProjectChangeListeners)) {
				listener.audioProjectFrameLengthChanged();
			}
		}
	}
	
	/**
	 * Delivers the length of this audio project in seconds.
	 * @return Returns the time in seconds.
	 */
	public long getSeconds() {
		long frameLength = getMaxFrame();
		if (frameLength < 0) {
			return 0;
		}
		// Integer division truncates. Example: 100000 frames at 44100 gives 2 seconds. A sample
		// rate of 0 throws ArithmeticException.
		return frameLength / getFrameRate();
	}

	/**
	 * Converts seconds to frames. 
	 * @return The frames which corresponds to the given seconds.
	 */
	public long toFrames(long seconds) {
		// Example: 3 seconds at 44100 gives 132300 frames.
		return getFrameRate() * seconds;
	}

	/**
	 * Converts frames to seconds. 
	 * @return The seconds which corresponds to the given frames. 
	 */
	public long toSeconds(long frames) {
		return frames / getFrameRate();
	}

	public void addAudioProjectChangeListener(AudioProjectListener listener) {
		if (audioProjectChangeListeners == null) {
			// A LinkedHashSet ignores a listener registered twice and notifies in registration
			// order.
			audioProjectChangeListeners = new LinkedHashSet<AudioProjectListener>();
		}
		audioProjectChangeListeners.add(listener);
	}

	public void removeAudioProjectChangeListener(AudioProjectListener listener) {
		if (audioProjectChangeListeners == null) {
			return;
		}
		audioProjectChangeListeners.remove(listener);
	}

	public AudioDeviceChain getMasterAudioDeviceChain() {
		return masterAudioDeviceChain;
	}

	/**
	 * Frame rate is equal to the sample rate.
	 * 
	 * @return Returns the current frame rate. 
	 */
	public int getFrameRate() {
		return sampleRate;
	}

	/**
	 * Example: name "Demo" with a file gives "Demo (/abs/demo.audio)". With no name and no file,
	 * the project path alone is used, and it appears as "null" when that is null too.
	 */
	public String getUniqueName() {
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			sb.append(name);
			if (projectFile != null) {
				sb.append(" (" + projectFile.getAbsolutePath() + ")");	
			} else {
				sb.append(" (" + projectPath + ")");	
			}
		} else if (projectFile != null) {
			sb.append(projectFile.getAbsolutePath());	
		} else {
			sb.append(projectPath);	
		}
		return sb.toString();
	}

	public String getTemplateFileName() {
		return templateFileName;
	}

	/**
	 * Fires only on a real change. No change time is tracked, so synchronizeBy does not merge this
	 * value.
	 */
	public void setTemplateFileName(String templateFile) {
		String oldTemplateFileName = this.templateFileName;
		this.templateFileName = templateFile;
		if (notEqual(oldTemplateFileName, templateFile)) { 
			fireTemplateFileNameChanged(oldTemplateFileName, templateFile);
		}
	}
	
	private void fireTemplateFileNameChanged(String oldValue, String newValue) {
		if (audioProjectChangeListeners != null) {
			for (AudioProjectListener listener : audioProjectChangeListeners) {
				listener.audioProjectTemplateFileNameChanged(oldValue, newValue);
			}
		}
	}

	/**
	 * Lifecycle events must be triggered by the caller; nothing in this class calls them. They
	 * iterate the live set.
	 */
	public void fireAudioProjectOpened() {
		if (audioProjectLifecycleListeners == null) {
			return;  
		}
		for (AudioProjectLifecycleListener listener : audioProjectLifecycleListeners) {
			listener.audioProjectOpened(this);
		}
	}
	
	public void fireAudioProjectClosed() {
		if (audioProjectLifecycleListeners == null) {
			return;  
		}
		for (AudioProjectLifecycleListener listener : audioProjectLifecycleListeners) {
			listener.audioProjectClosed(this);
		}
	}
	
	public void fireAudioProjectStored() {
		if (audioProjectLifecycleListeners == null) {
			return;  
		}
		for (AudioProjectLifecycleListener listener : audioProjectLifecycleListeners) {
			listener.audioProjectStored(this);
		}
	}
	
	public void fireAudioProjectActivated() {
		if (audioProjectLifecycleListeners == null) {
			return;  
		}
		for (AudioProjectLifecycleListener listener : audioProjectLifecycleListeners) {
			listener.audioProjectActivated(this);
		}
	}
	
	public void addAudioProjectLifecycleListener(AudioProjectLifecycleListener listener) {
		if (audioProjectLifecycleListeners == null) {
			audioProjectLifecycleListeners = new LinkedHashSet<AudioProjectLifecycleListener>();
		}
		audioProjectLifecycleListeners.add(listener);
	}
	
	public void removeAudioProjectLifecycleListener(AudioProjectLifecycleListener listener) {
		if (audioProjectLifecycleListeners == null) {
			return;
		}
		audioProjectLifecycleListeners.remove(listener);
	}

	/**
	 * One manager per project instance, created on first use. It is not part of the stored state.
	 */
	public PerformanceManager getPerformanceManager() {
		if (performanceManager == null) {
			performanceManager = new PerformanceManager(this);
		}
		return performanceManager;
	}

	/**
	 * Creates a new instance of a stateless object and registers the instance under the 'deviceClass'
	 * hash index.
	 * The stateless object contains all properties which are cross audio device specific properties are
	 * set equal for all audio devices of the specific class.
	 * 
	 * @param deviceClass The audio device class, the stateless object should be associate with.
	 * @param valueClass The stateless object class.
	 * @return Returns the registered stateless object.
	 * @throws IllegalArgumentException 
	 */
	public <D extends AudioDevice, S extends Serializable> S getAudioDeviceProperties(Class<D> deviceClass, Class<S> valueClass) {
		// The first request for a device class decides the stored object. The cast is unchecked,
		// so asking again with a different valueClass surfaces as a ClassCastException where the
		// caller uses the result.
		if (audioDeviceProperties == null) {
			audioDeviceProperties = new HashMap<Class<? extends AudioDevice>, Serializable>();
		}
		@SuppressWarnings("unchecked")
		S value = (S)audioDeviceProperties.get(deviceClass);
		if (value == null) {
			try {
				// valueClass needs an accessible no-argument constructor. Failures are rethrown as
				// IllegalArgumentException.
				value = valueClass.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalArgumentException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
			audioDeviceProperties.put(deviceClass, value);
		}
		return value;
	}
	
	/**
	 * Copies description, name, a clone of the source device, and clones of every playback and
	 * capture device in order. The caller decides whether and how the track joins the project.
	 */
	public AudioTrack addNewAudioTrack(AudioTrack templateAudioTrack) throws InstantiationException, IllegalAccessException {
		AudioTrack ret = new AudioTrack(this);
		ret.setDescription(templateAudioTrack.getDescription());
		ret.setName(templateAudioTrack.getName());
		SourceAudioDevice templateSourceAudioDevice = templateAudioTrack.getSourceAudioDevice();
		if (templateSourceAudioDevice != null) {
			ret.setSourceAudioDevice(createAudioDevice(templateSourceAudioDevice));
		}
		for (ChainableAudioDevice templatePlaybackAudioDevice : templateAudioTrack.getPlaybackAudioDeviceChain().getAudioDevices()) {
			ret.getPlaybackAudioDeviceChain().addAudioDevice(createAudioDevice(templatePlaybackAudioDevice));
		}
		for (ChainableAudioDevice templateCaptureAudioDevice : templateAudioTrack.getCaptureAudioDeviceChain().getAudioDevices()) {
			ret.getCaptureAudioDeviceChain().addAudioDevice(createAudioDevice(templateCaptureAudioDevice));
		}
		return ret;
	}

	/**
	 * First creates an audio device whithout internal values based on the specified template.
	 * Only afterwards copies the values of all fields to the new audio device.
	 * 
	 * @param template A template for creating a chainable audio device.
	 * @return Returns a new instanciated chainable audio device including all internal values of the specified template.
	 * @throws InstantiationException
	 * @throws IllegalAccessException 
	 */
	private ChainableAudioDevice createAudioDevice(ChainableAudioDevice template) throws InstantiationException, IllegalAccessException {
		// Overload resolution by static type picks this variant for chain devices, which also
		// copies the enabled flag. Source devices use the variant below, which does not.
		ChainableAudioDevice ret = (ChainableAudioDevice)createAudioDeviceAndValues(template);
		ret.setEnabled(template.isEnabled());
		return ret;
	}

	private SourceAudioDevice createAudioDevice(SourceAudioDevice template) throws InstantiationException, IllegalAccessException {
		return (SourceAudioDevice)createAudioDeviceAndValues(template);
	}

	/**
	 * Copyable templates clone themselves. Other devices need a no-argument constructor on their
	 * runtime class.
	 */
	private AudioDevice createAudioDeviceAndValues(AudioDevice template) throws InstantiationException, IllegalAccessException {
		AudioDevice ret;
		if (template instanceof Copyable) {
			ret = (AudioDevice)((Copyable)template).copy();
		} else {
			ret = template.getClass().newInstance();
		}
		// The clone is initialized against this project, not the template's project, before taking
		// over the template's values.
		ret.initialize(this);
		ret.synchronizeBy(template);
		UserInterfaceContext<? extends AudioDevice> retUserInterfaceContext = ret.getUserInterfaceContext(); 
		UserInterfaceContext<? extends AudioDevice> templateUserInterfaceContext = template.getUserInterfaceContext();
		// The hidden flag is copied only when both devices offer a user-interface context.
		if (retUserInterfaceContext != null && templateUserInterfaceContext != null) {
			retUserInterfaceContext.setHidden(templateUserInterfaceContext.isHidden());
		}
		return ret;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Tracks are searched in order, then the master chain. The first match wins, and null means no
	 * device has the identifier.
	 */
	public AudioDevice findAudioDeviceByIdentifier(String identifier) {
		Collection<AudioTrack> audioTracks = getAudioTracks();
		for (AudioTrack audioTrack : audioTracks) {
			AudioDevice audioDevice = audioTrack.findAudioDeviceByIdentifier(identifier);
			if (audioDevice !=  null) {
				return audioDevice;
			}
		}
		return getMasterAudioDeviceChain().findChainableAudioDeviceByIdentifier(identifier);
	}

	public ChainableAudioDevice findChainableAudioDeviceByIdentifier(String identifier) {
		Collection<AudioTrack> audioTracks = getAudioTracks();
		for (AudioTrack audioTrack : audioTracks) {
			ChainableAudioDevice audioDevice = audioTrack.findChainableAudioDeviceByIdentifier(identifier);
			if (audioDevice !=  null) {
				return audioDevice;
			}
		}
		return getMasterAudioDeviceChain().findChainableAudioDeviceByIdentifier(identifier);
	}
	
	/**
	 * Returns null when no track matches. addAudioTrack keeps identifiers unique, so at most one
	 * track can match.
	 */
	public AudioTrack findAudioTrackByIdentifier(String identifier) {
		Collection<AudioTrack> audioTracks = getAudioTracks();
		for (AudioTrack audioTrack : audioTracks) {
			if (audioTrack.getIdentifier().equals(identifier)) {
				return audioTrack;
			}
		}
		return null;
	}
	
	/**
	 * Delivers all audio devices contained by the audio project.
	 * This includes the master audio device chain and all audio devices contained
	 * by audio tracks and their audio device chains.
	 * 
	 * @return Returns all audio devices.
	 */
	public Collection<AudioDevice> getAllAudioDevices() {
		// The master chain comes first, then each track's source, playback and capture devices.
		// The set drops repeated devices and keeps first-seen order.
		Collection<AudioDevice> ret = new LinkedHashSet<AudioDevice>();
		Collection<AudioTrack> audioTracks = getAudioTracks();
		ret.addAll(getMasterAudioDeviceChain().getAudioDevices());
		for (AudioTrack audioTrack : audioTracks) {
			ret.add(audioTrack.getSourceAudioDevice());
			ret.addAll(audioTrack.getPlaybackAudioDeviceChain().getAudioDevices());
			ret.addAll(audioTrack.getCaptureAudioDeviceChain().getAudioDevices());
		}
		return ret;
	}

	/**
	 * Track chains are checked before the master chain. Null means nothing matched.
	 */
	public AudioDeviceChain findAudioDeviceChainByIdentifier(String identifier) {
		Collection<AudioTrack> audioTracks = getAudioTracks();
		for (AudioTrack audioTrack : audioTracks) {
			AudioDeviceChain audioDeviceChain = audioTrack.findAudioDeviceChainByIdentifier(identifier);
			if (audioDeviceChain !=  null) {
				return audioDeviceChain;
			}
		}
		if (masterAudioDeviceChain.getIdentifier().equals(identifier)) {
			return masterAudioDeviceChain;
		}
		return null;
	}

	@Override
	public void synchronizeBy(Synchronizable source) throws InstantiationException, IllegalAccessException {
		// A project with a different identifier, or a non-project source, is ignored except for
		// the sync time stamp.
		if (source instanceof AudioProject && source.getIdentifier().equals(getIdentifier())) {
			AudioProject sourceProject = (AudioProject)source;
			// synchronize project properties
			if (greaterOrBothZero(sourceProject.nameChangeTime, nameChangeTime)) {
				setName(sourceProject.getName());
				nameChangeTime = sourceProject.nameChangeTime;
			}
			if (greaterOrBothZero(sourceProject.bigEndianChangeTime, bigEndianChangeTime)) {
				setBigEndian(sourceProject.isBigEndian());
				bigEndianChangeTime = sourceProject.bigEndianChangeTime;
			}
			if (greaterOrBothZero(sourceProject.channelsChangeTime, channelsChangeTime)) {
				setChannels(sourceProject.getChannels());
				channelsChangeTime = sourceProject.channelsChangeTime;
			}
			if (greaterOrBothZero(sourceProject.sampleRateChangeTime, sampleRateChangeTime)) {
				setSampleRate(sourceProject.getSampleRate());
				sampleRateChangeTime = sourceProject.sampleRateChangeTime;
			}
			if (greaterOrBothZero(sourceProject.sampleSizeInBitsChangeTime, sampleSizeInBitsChangeTime)) {
				setSampleSizeInBits(sourceProject.getSampleSizeInBits());
				sampleSizeInBitsChangeTime = sourceProject.sampleSizeInBitsChangeTime;
			}
			// create new audio tracks
			Collection<AudioTrack> sourceTracks = sourceProject.getAudioTracks();
			// Tracks this copy removed are not brought back. Missing tracks are created with the
			// source's identifiers for the track and both chains, so the nested synchronizeBy can
			// match devices and chains.
			for (AudioTrack sourceTrack : sourceTracks) {
				if (isRemoved(sourceTrack)) {
					continue;
				}
				String sourceTrackIdentifier = sourceTrack.getIdentifier();
				AudioTrack targetTrack = findAudioTrackByIdentifier(sourceTrackIdentifier);
				if (targetTrack == null) {
					targetTrack = new AudioTrack(this);
					targetTrack.setIdentifier(sourceTrackIdentifier);
					targetTrack.setHidden(sourceTrack.isHidden());
					targetTrack.getPlaybackAudioDeviceChain().setIdentifier(sourceTrack.getPlaybackAudioDeviceChain().getIdentifier());
					targetTrack.getCaptureAudioDeviceChain().setIdentifier(sourceTrack.getCaptureAudioDeviceChain().getIdentifier());
				}
				targetTrack.synchronizeBy(sourceTrack);
			}
			// remove removed audio tracks
			Collection<AudioTrack> targetTracks = getAudioTracks();
			// Iterates a copy because removeAudioTrack changes the set behind the read-only view.
			for (AudioTrack targetTrack : new LinkedHashSet<AudioTrack>(targetTracks)) {
				if (sourceProject.isRemoved(targetTrack)) {
					removeAudioTrack(targetTrack);
				}
			}
			// synchronize master audio device chain
			masterAudioDeviceChain.setIdentifier(sourceProject.masterAudioDeviceChain.getIdentifier());
			masterAudioDeviceChain.synchronizeBy(sourceProject.masterAudioDeviceChain);
		}
		lastSyncTime = System.currentTimeMillis();
	}

	/**
	 * && binds tighter than ||, so this reads as "source newer, or neither side ever changed".
	 */
	static boolean greaterOrBothZero(long source, long target) {
		return source > target || source == 0 && target == 0;
	}

	@Override
	public Collection<BinaryDataset> getAllBinaryDatasets() {
		// A HashSet drops datasets shared between tracks and the master chain but keeps no order.
		Collection<BinaryDataset> ret = new HashSet<BinaryDataset>();
		Collection<AudioTrack> audioTracks = getAudioTracks();
		for (AudioTrack audioTrack : audioTracks) {
			ret.addAll(audioTrack.getAllBinaryDatasets());
		}
		ret.addAll(masterAudioDeviceChain.getAllBinaryDatasets());
		return ret;
	}

	public long getLastSyncTime() {
		return lastSyncTime;
	}

	/**
	 * Moves forward one second's worth of frames, capped at the current length. Example: at 88200
	 * with 44100 Hz and a maximum of 100000, the target 132300 is clamped to 100000.
	 */
	public void incrementFramePosition() throws IOException {
		long position = getFramePosition();
		position += getFrameRate();
		long maxFrame = getMaxFrame();
		if (position >= maxFrame) {
			position = maxFrame;
		}
		setFramePosition(position);
	}
	
	/**
	 * Moves back one second's worth of frames, never below 0.
	 */
	public void decrementFramePosition() throws IOException {
		long position = getFramePosition();
		position -= getFrameRate();
		if (position < 0) {
			position = 0;
		}
		setFramePosition(position);
	}

	/**
	 * Needs a known project path or file, since the path is dereferenced. Example with "/music/":
	 * "/music/a.wav" gives "a.wav", "/music/takes/a.wav" gives "takes/a.wav", and paths elsewhere
	 * stay absolute. Relative names are returned unchanged.
	 */
	public String getRelativePath(String fileName) {
		File file = new File(fileName);
		if (file.isAbsolute()) {
			String parent = file.getParent();
			String projectPath = getProjectPath();
			if (fileSeparator == null) {
				fileSeparator = System.getProperty("file.separator");
			}
			if (projectPath.equals(parent + fileSeparator)) {
				return file.getName();
			}
			if (parent.startsWith(projectPath)) {
				return fileName.substring(projectPath.length());
			}
			return fileName;
		}
		return fileName;
	}

	/**
	 * The inverse of getRelativePath. Example: "takes/a.wav" with project path "/music/" resolves
	 * to "/music/takes/a.wav". Absolute names are returned as they are.
	 */
	public File getRelativeFile(String fileName) {
		File file = new File(fileName);
		if (file.isAbsolute()) {
			return file;
		}
		return new File(getProjectPath() + fileName);
	}

	/**
	 * Asks each track in order, then the master chain, and returns the first monitor found.
	 */
	Monitorable findMonitor(AudioDevice device) {
		Collection<AudioTrack> audioTracks = getAudioTracks();
		for (AudioTrack audioTrack : audioTracks) {
			Monitorable monitor = audioTrack.findMonitor(device);
			if (monitor != null) {
				return monitor;
			}			
		}
		return masterAudioDeviceChain.findMonitor(device);
	}
}
