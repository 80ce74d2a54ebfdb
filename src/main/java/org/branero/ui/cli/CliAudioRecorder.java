/*
 * Runs an interactive console session over one audio project: main reads the arguments,
 * initSyncManager hooks sync events to console messages, open loads or creates the project and its
 * PerformanceManager, and listen reads standard input until it ends. Each input line is split on
 * '#', and exec hands each piece to the first entry of the ordered command set built by
 * createCommands. Commands share the mutable fields project, selectedTrack and
 * customFramePosition, and most of them persist the project through save(false) after changing it.
 * Playback and recording start only through startPlayback and startRecording. Both stop any
 * running performance and register this object with the devices' console interfaces, so progress
 * lines arrive in commandLineUserInterfacePerformanceDisplayStringUpdate while audio runs.
 */
package org.branero.ui.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;

import javax.sound.sampled.AudioFormat;

import org.branero.io.AudioDataReader;
import org.branero.io.AudioIOException;
import org.branero.io.FrameObserver;
import org.branero.model.AudioChannels;
import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceChain;
import org.branero.model.AudioDeviceRegistry;
import org.branero.model.AudioDeviceRegistryException;
import org.branero.model.AudioMixer;
import org.branero.model.AudioProject;
import org.branero.model.AudioTrack;
import org.branero.model.ChainableAudioDevice;
import org.branero.model.CommandLineUserInterface;
import org.branero.model.CommandLineUserInterfaceListener;
import org.branero.model.HardwareMixer;
import org.branero.model.PerformanceAdapter;
import org.branero.model.PerformanceManager;
import org.branero.model.SourceAudioDevice;
import org.branero.model.UserInterfaceContext;
import org.branero.ui.AudioDataPlotter;
import org.branero.ui.AudioProjectLifecycleObserver;
import org.branero.ui.ProjectMixdown;
import org.branero.ui.UIFormatHelper;
import org.branero.ui.sync.CommandSyncSocket;
import org.branero.ui.sync.SyncManager;
import org.branero.ui.sync.SynchronizationListener;

/**
 * Implements the listener interface so that device console interfaces can push their live status
 * text back to this console while a performance runs.
 */
public class CliAudioRecorder implements CommandLineUserInterfaceListener {

	/**
	 * Help descriptions join their lines with this separator, and showHelp splits on it again. A
	 * description that breaks lines with any other character prints as one row.
	 */
	private static final String LINESEP = System.getProperty("line.separator");

	/**
	 * The only reader of standard input. The main loop in listen and every prompt in read take
	 * lines from it, so a prompt issued inside a command consumes the next line the user types.
	 */
	private BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Set by open before listen starts. Nearly every command dereferences it without a null check.
	 */
	private AudioProject project;

	/**
	 * Null when no -t template was given or the template failed to load. It is passed on to
	 * addNewAudioTrack and createAudioProject in either case.
	 */
	private AudioProject projectTemplate;
	
	/**
	 * Null means no track is selected. selectTrack swaps it for the length of a number-prefixed
	 * subcommand, and the delete command clears it.
	 */
	private AudioTrack selectedTrack;

	/**
	 * The last position, in frames, set by the r, w or fr commands. Those commands reuse it when
	 * given no number. It starts at 0.
	 */
	private long customFramePosition;

	/**
	 * Created in open once the project exists. The toggle, recording and quit commands all use it.
	 */
	private PerformanceManager performanceManager;

	/**
	 * A LinkedHashSet, so each device interface appears once in the status line, in the order it
	 * first reported. It is emptied whenever a performance starts.
	 */
	private Collection<CommandLineUserInterface> commandLineUserInterfaces = new LinkedHashSet<CommandLineUserInterface>();

	/**
	 * Iteration order is match order, and exec stops at the first match. For example, "syncserver
	 * 80" also fits the later sync host-port pattern (host "server", port 80), but the syncserver
	 * command is registered first and wins.
	 */
	private final Collection<Command> commands = new LinkedHashSet<Command>();

	/**
	 * Passed to the SyncManager before any project exists, and bound to the project at the end of
	 * open.
	 */
	private final AudioProjectLifecycleObserver audioProjectLifecycleObserver = new AudioProjectLifecycleObserver();

	/**
	 * Called at the start of listen, after open, so every command can rely on project and
	 * performanceManager being set. Each anonymous command reads and writes this instance's fields
	 * directly.
	 */
	private void createCommands() {
		commands.add(new PatternCommand("i", "Show Info. State of tracks and project settings.") {
			@Override public void execute() {
				showInfo();
			}
		});

		commands.add(new PatternCommand("l", "List Tracks.") {
			@Override public void execute() {
				showTracks();
			}
		});

		// The new track becomes the selected track, so later track commands act on it without an
		// explicit selection.
		commands.add(new PatternCommand("n", "Add a New track. Selects this new track automatically.") {
			@Override public void execute() {
				try {
					// Template problems surface here as reflective instantiation errors. They are
					// reported, the track list is still printed, and selectedTrack keeps its
					// previous value.
					selectedTrack = project.addNewAudioTrack(projectTemplate);
					save(false);
				} catch (InstantiationException e) {
					println("Your template may be corrupt: " + e.getMessage());
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					println("Your template may be corrupt: " + e.getMessage());
					e.printStackTrace();
				}
				showTracks();
			}
		});

		// Both numbers are optional. "r 1:30" sets minute 1, second 30, while a bare "r" reuses
		// customFramePosition. Because the first group is greedy, "r 90" is read as 90 minutes,
		// not 90 seconds.
		commands.add(new PatternCommand("r <minutes>:<seconds>",
			"Start the Recording. " +
					"There must be at least one selected track. " +
					"Set frame to position of <minutes> and <seconds>. " +
					"You can also use a dot instead of the colon."+LINESEP+
					"If no value is specified, the position is the last set position. The recording will start immediately.") {
			@Override protected String getPattern() {
				return "^r\\s*(\\d*)[:\\.]?(\\d*)\\s*$";
			}
			@Override public void execute() throws IOException, AudioIOException {
				if (selectedTrack == null) {
					println("no track for recording selected.");
				} else if (selectedTrack.getSourceAudioDevice() == null) {
					println("no source device defined for this track.");
				} else {
					// Marks the track before startRecording runs. startRecording stops any running
					// performance first and then starts from the given position.
					selectedTrack.selectForRecording();
					String minStr = m.group(1).trim();
					int min = minStr.isEmpty() ? 0 : Integer.parseInt(minStr);
					String secStr = m.group(2).trim();
					int sec = secStr.isEmpty() ? 0 : Integer.parseInt(secStr);
					// customFramePosition changes only when at least one number was typed, so "r"
					// on its own resumes the stored position.
					if (!minStr.isEmpty() || !secStr.isEmpty()) {
						float rate = project.getAudioFormat().getFrameRate();
						// Each term is computed in float and truncated separately. At 44100 frames
						// per second, "r 1.30" gives 60*44100 + 30*44100 = 2646000 + 1323000 =
						// 3969000.
						customFramePosition = (long)(min*60*rate) + (long)(sec*rate);
						println("set frame position to " + customFramePosition + "");
					}
					startRecording(customFramePosition);
				}
			}
		});

		// Always starts at frame 0 and leaves customFramePosition untouched, so a later bare "r"
		// still uses the old stored position.
		commands.add(new PatternCommand("rb", "Start the Recording from the Beginning. There must be at least one selected track.") {
			@Override public void execute() throws IOException, AudioIOException {
				if (selectedTrack == null) {
					println("no track for recording selected.");
				} else if (selectedTrack.getSourceAudioDevice() == null) {
					println("no source device defined for this track.");
				} else {
					selectedTrack.selectForRecording();
					startRecording(0);
				}
			}
		});

		commands.add(new PatternCommand("b", "Start the playBack from the Beginning.") {
			@Override public void execute() throws IOException, AudioIOException {
				startPlayback(0);
			}
		});

		// The syntax text only labels the help row. matches accepts just the empty string, and
		// because exec trims first, a line of spaces toggles too. So does an empty piece between
		// two '#' signs, as in "i##l".
		commands.add(new PatternCommand("just enter", "Toggle between playback and stop. Playback starts from the current frame position.") {
			@Override public boolean matches(String command) {
				return command.isEmpty();
			}
			@Override public void execute() throws IOException, AudioIOException {
				// Checks the running state before deciding, so one key press either stops whatever
				// is active or starts playback.
				boolean wasrunning = performanceManager.isRunning();
				if (wasrunning) {
					if (performanceManager.isRecording()) {
						println();
						println("stop recording ...");
						performanceManager.stop();
						// After a recording stops, every track is taken out of recording mode, not
						// only the selected one.
						unselectForRecording();
					} else { // Currently playing
						println();
						println("stop playback ...");
						performanceManager.stop();
					}
				} else {
					// Restarts from the project's current frame position rather than from
					// customFramePosition.
					startPlayback(project.getFramePosition());
				}
			}
		});

		commands.add(new PatternCommand("<any number>", "Select a track.") {
			@Override protected String getPattern() {
				// The leading digits choose the track and the rest becomes an optional subcommand.
				// "5c mute true" gives track 5 and subcommand "c mute true", while "5" alone
				// selects track 5 permanently.
				return "^\\s*(\\d+)\\s*(.*)$";
			}
			@Override public void execute() throws Exception {
				selectTrack(m);
			}
		});

		commands.add(new PatternCommand("show", "Show the PCM Signal of the selected track.") {
			@Override public void execute() {
				showPcmSignalOfSelectedTrack();
			}
		});

		commands.add(new PatternCommand("showall", "Show the Mixed PCM Signal of all tracks.") {
			@Override public void execute() {
				showMixedPcmSignal();
			}
		});

		// Takes a raw frame count. A number too large for a long throws NumberFormatException,
		// which listen catches as an IllegalArgumentException and reports by message only.
		commands.add(new PatternCommand("fr <value>", "Set frame to position <value>. If no value is specified, the position is the last set position. The playback will start immediately.") {
			@Override protected String getPattern() {
				return "^fr\\s*(\\d*)\\s*$";
			}
			@Override public void execute() throws IOException, AudioIOException {
				String position = m.group(1).trim();
				if (!position.isEmpty()) {
					customFramePosition = Long.parseLong(position);
					println("set frame position to " + customFramePosition + "");
				}
				startPlayback(customFramePosition);
			}
		});

		commands.add(new PatternCommand("w <minutes>:<seconds>",
			"Set frame to position of <minutes> and <seconds>. " +
					"You can also use a dot instead of the colon."+LINESEP+
					"If no value is specified, the position is the last set position. The playback will start immediately.") {
			// Same parsing as the r command, including the greedy first group, but it starts
			// playback and needs no selected track or source device.
			@Override protected String getPattern() {
				return "^w\\s*(\\d*)[:\\.]?(\\d*)\\s*$";
			}
			@Override public void execute() throws IOException, AudioIOException {
				String minStr = m.group(1).trim();
				int min = minStr.isEmpty() ? 0 : Integer.parseInt(minStr);
				String secStr = m.group(2).trim();
				int sec = secStr.isEmpty() ? 0 : Integer.parseInt(secStr);
				if (!minStr.isEmpty() || !secStr.isEmpty()) {
					float rate = project.getAudioFormat().getFrameRate();
					customFramePosition = (long)(min*60*rate) + (long)(sec*rate);
					println("set frame position to " + customFramePosition + "");
				}
				startPlayback(customFramePosition);
			}
		});

		commands.add(new PatternCommand("sp <audio device>", "Set the Device <audio device> as source device for the selected track. For example: sp Drum") {
			@Override protected String getPattern() {
				// The device name must be a single word of word characters. It is looked up in the
				// registry's source device classes.
				return "^sp\\s+(\\w+)\\s*$";
			}
			@SuppressWarnings("unchecked")
			@Override public void execute() throws InstantiationException, IllegalAccessException, AudioDeviceRegistryException, IOException, ClassNotFoundException {
				if (selectedTrack == null) {
					println("no track selected.");
					return;
				}
				String deviceName = m.group(1);
				Class<SourceAudioDevice> sourceAudioDeviceClass = AudioDeviceRegistry.getInstance().getSourceAudioDeviceClassByName(deviceName);
				if (sourceAudioDeviceClass != null) {
					// Creates a fresh device through its no-argument constructor. That device
					// replaces the track's previous source device.
					SourceAudioDevice device = sourceAudioDeviceClass.newInstance();
					selectedTrack.setSourceAudioDevice(device);
					showTracks();
				} else {
					println("Device '" + deviceName + "' not found in the list of source audio device classes.");
				}
				// Saves even when the name was not found, so the project file is rewritten
				// unchanged in that case.
				save(false);
			}
		});

		commands.add(new PatternCommand("ep <audio device>", "Enable or add the Device <audio device> to the selected track for playback. For example: ep Basic") {
			@Override protected String getPattern() {
				// The name may contain spaces. Trailing spaces have already been removed by the
				// trim in exec.
				return "^ep\\s+(.+)\\s*$";
			}
			@Override public void execute() throws InstantiationException, IllegalAccessException, AudioDeviceRegistryException, IOException, ClassNotFoundException {
				if (selectedTrack == null) {
					println("no track selected.");
					return;
				}
				// Works on the playback chain. The recording commands further down pass the
				// capture chain instead, and the master commands pass the project's master chain.
				enableDevice(m.group(1), true, selectedTrack.getPlaybackAudioDeviceChain());
				save(false);
			}
		});

		commands.add(new PatternCommand("dp <audio device>", "Disable Device <audio device> of the selected track for playback. For example: dp Delay") {
			@Override protected String getPattern() {
				return "^dp\\s+(.+)\\s*$";
			}
			@Override public void execute() throws InstantiationException, IllegalAccessException, AudioDeviceRegistryException, IOException, ClassNotFoundException {
				if (selectedTrack == null) {
					println("no track selected.");
					return;
				}
				enableDevice(m.group(1), false, selectedTrack.getPlaybackAudioDeviceChain());
				save(false);
			}
		});

		commands.add(new PatternCommand("rp <audio device>", "Remove Device <audio device> from the selected track for playback. For example: rp LevelMeter") {
			@Override protected String getPattern() {
				return "^rp\\s+(.+)\\s*$";
			}
			@Override public void execute() {
				if (selectedTrack == null) {
					println("no track selected.");
					return;
				}
				removeDevice(m.group(1), selectedTrack.getPlaybackAudioDeviceChain());
				save(false);
			}
		});

		commands.add(new PatternCommand("er <audio device>", "Enable or add the Device <audio device> to the selected track for recording.") {
			@Override protected String getPattern() {
				return "^er\\s+(.+)\\s*$";
			}
			@Override public void execute() throws InstantiationException, IllegalAccessException, AudioDeviceRegistryException, IOException, ClassNotFoundException {
				if (selectedTrack == null) {
					println("no track selected.");
					return;
				}
				enableDevice(m.group(1), true, selectedTrack.getCaptureAudioDeviceChain());
				save(false);
			}
		});

		commands.add(new PatternCommand("dr <audio device>", "Disable Device <audio device> of the selected track for recording.") {
			@Override protected String getPattern() {
				return "^dr\\s+(.+)\\s*$";
			}
			@Override public void execute() throws AudioDeviceRegistryException, InstantiationException, IllegalAccessException, IOException, ClassNotFoundException {
				if (selectedTrack == null) {
					println("no track selected.");
					return;
				}
				enableDevice(m.group(1), false, selectedTrack.getCaptureAudioDeviceChain());
				save(false);
			}
		});
		
		commands.add(new PatternCommand("rr <audio device>", "Remove Device <audio device> from the selected track for recording.") {
			@Override protected String getPattern() {
				return "^rr\\s+(.+)\\s*$";
			}
			@Override public void execute() {
				if (selectedTrack == null) {
					println("no track selected.");
					return;
				}
				removeDevice(m.group(1), selectedTrack.getCaptureAudioDeviceChain());
				save(false);
			}
		});

		commands.add(new PatternCommand("em <audio device>", "Enable or add the Device <audio device> to the Master device chain.") {
			@Override protected String getPattern() {
				return "^em\\s+(.+)\\s*$";
			}
			@Override public void execute() throws AudioDeviceRegistryException, InstantiationException, IllegalAccessException, IOException, ClassNotFoundException {
				// The master chain belongs to the project, so this command and the next two need
				// no selected track.
				enableDevice(m.group(1), true, project.getMasterAudioDeviceChain());
				save(false);
			}
		});
		
		commands.add(new PatternCommand("dm <audio device>", "Disable Device <audio device> of the Master device chain.") {
			@Override protected String getPattern() {
				return "^dm\\s+(.+)\\s*$";
			}
			@Override public void execute() throws AudioDeviceRegistryException, InstantiationException, IllegalAccessException, IOException, ClassNotFoundException {
				enableDevice(m.group(1), false, project.getMasterAudioDeviceChain());
				save(false);
			}
		});

		commands.add(new PatternCommand("rm <audio device>", "Remove Device <audio device> from the Master device chain.") {
			@Override protected String getPattern() {
				return "^rm\\s+(.+)\\s*$";
			}
			@Override public void execute() {
				removeDevice(m.group(1), project.getMasterAudioDeviceChain());
				save(false);
			}
		});

		commands.add(new PatternCommand("c <device-property> [value]", "Set the <value> for the <device-property>. For example: c level -3") {
			@Override protected String getPattern() {
				// The property is the first token after "c" and the value is the rest of the line,
				// possibly empty. "c level -3" yields property "level" and value "-3", while "c
				// mute" yields an empty value.
				return "^c\\s+(\\S+)\\s*(.*)\\s*$";
			}
			@Override public void execute() {
				// Saves whether or not any device accepted the property.
				editAudioDevice(m.group(1), m.group(2));
				save(false);
			}
		});

		commands.add(new PatternCommand("name <value>", "Set the name of the selected track to <value>. For example: name Lead Guitar") {
			@Override protected String getPattern() {
				// Everything after the keyword becomes the name, spaces included.
				return "^name\\s+(.+)\\s*$";
			}
			@Override public void execute() {
				if (selectedTrack != null) {
					String name = m.group(1);
					selectedTrack.setName(name);
					showInfo();
					save(false);
				} else {
					println("no track selected.");
				}
			}
		});
		
		commands.add(new PatternCommand("descr <value>", "Set the Description of the selected track to <value>. For example: descr Wonderful Solo") {
			@Override protected String getPattern() {
				return "^descr\\s+(.+)\\s*$";
			}
			@Override public void execute() {
				if (selectedTrack != null) {
					String descr = m.group(1);
					selectedTrack.setDescription(descr);
					showInfo();
					save(false);
				} else {
					println("no track selected.");
				}
			}
		});

		commands.add(new PatternCommand("mixer", "Choose the hardware Mixer for playback and recording.") {
			// Turns automatic mixer detection off before prompting, and leaves it off even when
			// the chosen combination is rejected.
			@Override public void execute() throws IOException, AudioIOException {
				AudioMixer audioMixer = AudioMixer.getInstance();
				audioMixer.setAutomaticMixerDetection(false);
				println("choose mixer for playback");
				HardwareMixer selectedPlaybackMixer = audioMixer.getSelectedPlaybackMixer();
				// Returns null when the default mixer is chosen. The combination test below
				// receives that null unchanged.
				HardwareMixer newSelectedPlaybackMixer = selectMixer(selectedPlaybackMixer, AudioMixer.getAvailablePlaybackMixers());
				println();
				println("choose mixer for recording");
				HardwareMixer selectedCaptureMixer = audioMixer.getSelectedCaptureMixer();
				HardwareMixer newSelectedCaptureMixer = selectMixer(selectedCaptureMixer, AudioMixer.getAvailableCaptureMixers());
				final boolean testMixerCombination = AudioMixer.testMixerCombination(newSelectedPlaybackMixer, newSelectedCaptureMixer);
				// The two new mixers are applied and stored together, and only when the
				// combination test passes. Otherwise both previous selections stay as they were.
				if (testMixerCombination) {
					audioMixer.setSelectedPlaybackMixer(newSelectedPlaybackMixer);
					audioMixer.setSelectedCaptureMixer(newSelectedCaptureMixer);
					audioMixer.store();
				} else {
					println("mixer combination does not work, so using previously selected mixers");
				}
				save(false);
			}
		});

		commands.add(new PatternCommand("playbackbuffer <value>", "Set the Buffer size to <value> samples. Default is 2048.") {
			@Override protected String getPattern() {
				// Only digits match, so the value can never be negative. A value of 0 falls back
				// to 2048. Too many digits for an int throws NumberFormatException, which listen
				// reports by message.
				return "^playbackbuffer\\s*(\\d+)\\s*$";
			}
			@Override public void execute() throws AudioIOException {
				int bufferSize = Integer.parseInt(m.group(1));
				if (bufferSize <= 0 || bufferSize >= Integer.MAX_VALUE) {
					bufferSize = 2048;
				}
				AudioMixer.getInstance().setPlaybackBufferSizeInSamples(bufferSize);
				// Prints the size read back from the mixer, not the number that was typed.
				println("set buffer size to " + AudioMixer.getInstance().getPlaybackBufferSizeInSamples() + " samples");
				save(false);
			}
		});

		commands.add(new PatternCommand("capturebuffer <value>", "Set the Buffer size to <value> samples. Default is 2048.") {
			@Override protected String getPattern() {
				return "^capturebuffer\\s*(\\d+)\\s*$";
			}
			@Override public void execute() throws AudioIOException {
				int bufferSize = Integer.parseInt(m.group(1));
				if (bufferSize <= 0 || bufferSize >= Integer.MAX_VALUE) {
					bufferSize = 2048;
				}
				AudioMixer.getInstance().setCaptureBufferSizeInSamples(bufferSize);
				println("set buffer size to " + AudioMixer.getInstance().getCaptureBufferSizeInSamples() + " samples");
				save(false);
			}
		});

		// Changes only project settings. The command text asks for this to be done before the
		// first recording.
		commands.add(new PatternCommand("audio", "Select the project's default Audio quality. Do this before the first recording!") {
			@Override public void execute() {
				selectProjectAudioQuality();
				save(false);
			}
		});

		commands.add(new PatternCommand("mixdown", "Create a mixdown audio file of all tracks.") {
			@Override public void execute() {
				// Catches every Throwable, so a failed mixdown prints a stack trace and the
				// session continues.
				try {
					File file = new ProjectMixdown(project).createMixdown();
					// No file is made while the project holds no frames.
					println(file == null ? "nothing to mix down" : "mixdown file " + file.getAbsolutePath() + " created");
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

		commands.add(new PatternCommand("syncserver <port>", "Start the sync server at the given port.") {
			@Override protected String getPattern() {
				return "^syncserver\\s*(\\d+)\\s*$";
			}
			// If a server is already running, it is stopped first, so this command also moves a
			// running server to a new port.
			@Override public void execute() {
				int port = Integer.parseInt(m.group(1));
				SyncManager sync = SyncManager.getInstance();
				if (sync.isSyncServerRunning()) {
					sync.stopSyncServer();
				}
				sync.setServerPort(port);
				sync.startSyncServer();
			}
		});
		
		commands.add(new PatternCommand("syncserver stop", "Stop the sync server if running.") {
			@Override protected String getPattern() {
				return "^syncserver\\s*stop\\s*$";
			}
			@Override public void execute() {
				SyncManager sync = SyncManager.getInstance();
				if (sync.isSyncServerRunning()) {
					sync.stopSyncServer();
				}
			}
		});

		commands.add(new PatternCommand("sync <host> <port>", "Open a sync connection to the given host and port.") {
			@Override protected String getPattern() {
				// The host is any run of non-space characters, followed by a numeric port.
				return "^sync\\s*(\\S+)\\s*(\\d+)\\s*$";
			}
			@Override public void execute() {
				String host = m.group(1);
				int port = Integer.parseInt(m.group(2));
				SyncManager sync = SyncManager.getInstance();
				// UnknownHostException is a subclass of IOException, so its catch must come first
				// to compile. Both catches only print the message.
				try {
					sync.createRemoteConnection(host, port);
				} catch (UnknownHostException e) {
					println(e.getMessage());
				} catch (IOException e) {
					println(e.getMessage());
				}
			}
		});

		commands.add(new PatternCommand("sync list", "List all open sync connections.") {
			@Override protected String getPattern() {
				return "^sync\\s*list\\s*$";
			}
			@Override public void execute() {
				SyncManager sync = SyncManager.getInstance();
				Collection<CommandSyncSocket> allCommandSyncSockets = sync.getAllCommandSyncSockets();
				for (CommandSyncSocket commandSyncSocket : allCommandSyncSockets) {
					println("Session " + commandSyncSocket.getSessionIdentifier() + " is connected to " +
							commandSyncSocket.getSocket().getInetAddress() + " " + commandSyncSocket.getSocket().getPort());
				}
			}
		});
		
		commands.add(new PatternCommand("sync close <session>", "Closes an open sync connection with the given session identifier.") {
			@Override protected String getPattern() {
				return "^sync\\s*close\\s*(\\S+)\\s*$";
			}
			// Closes every connection whose session identifier equals the given text, not just the
			// first one found.
			@Override public void execute() {
				String sessionIdentifier = m.group(1);
				SyncManager sync = SyncManager.getInstance();
				Collection<CommandSyncSocket> allCommandSyncSockets = sync.getAllCommandSyncSockets();
				for (CommandSyncSocket commandSyncSocket : allCommandSyncSockets) {
					if (commandSyncSocket.getSessionIdentifier().equals(sessionIdentifier)) {
						commandSyncSocket.exit();
					}
				}
			}
		});
			
		commands.add(new PatternCommand("v", "Delete selected track. Deletes all recorded audio files too.") {
			@Override public void execute() {
				if (selectedTrack != null) {
					// The default answer is "n", so an empty line or end of input cancels. Only
					// "y" or "Y" deletes the track.
					if (read("do you really want to delete the track " + getSelectedTrackNumber() + "? [y|N]", "n").equalsIgnoreCase("y")) {
						project.removeAudioTrack(selectedTrack);
						// The removed track can no longer be numbered, so the selection is cleared
						// before the list is printed.
						selectedTrack = null;
						showTracks();
						save(false);
					}
				} else {
					println("no track selected.");
				}
			}
		});

		commands.add(new PatternCommand("q", "Exit the application (Quit).") {
			@Override public void execute() throws IOException {
				// Stops audio before saving. The quit save is the only one that asks for a backup
				// file, and the closed event follows the save.
				performanceManager.stop();
				save(true);
				project.fireAudioProjectClosed();
				println("bye");
				System.exit(0);
			}
		});

		commands.add(new PatternCommand("help", "Show this Help.") {
			@Override public void execute() throws AudioDeviceRegistryException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
				showHelp();
			}
		});

		// Registered last and given the same collection it is being added to, so alias handling is
		// tried only after every other command has failed to match.
		commands.add(new AliasCommand(commands) {
			// Written by matches and read by execute, so it depends on exec calling execute right
			// after a successful matches.
			boolean listAliases;
			@Override public boolean matches(String command) {
				listAliases = false;
				if (command.equals("alias")) {
					listAliases = true;
					return true;
				}
				return super.matches(command);
			}
			@Override public void execute() throws Exception {
				if (listAliases) {
					println(getAliasesAsString());
				} else {
					super.execute();
				}
			}
		});
	}

	/**
	 * Requires a non-null selectedTrack, which both recording commands check before calling. Any
	 * running performance is stopped before the device listeners are registered.
	 */
	private synchronized void startRecording(long framePosition) throws IOException, AudioIOException {
		performanceManager.stop();
		registerCommandLineUserInterfaceListener(project.getMasterAudioDeviceChain());
		registerCommandLineUserInterfaceListener(selectedTrack.getCaptureAudioDeviceChain());
		// If starting fails, the manager is stopped again and the exception is rethrown, so no
		// half-started performance is left running.
		try {
			project.setFramePosition(framePosition);
			performanceManager.start();
		} catch (IOException e) {
			performanceManager.stop();
			throw e;
		} catch (AudioIOException e) {
			performanceManager.stop();
			throw e;
		}
	}

	/**
	 * Clears recording mode on every track before starting, so this path only ever plays back.
	 */
	private synchronized void startPlayback(long framePosition) throws IOException, AudioIOException {
		performanceManager.stop();
		registerCommandLineUserInterfaceListener(project.getMasterAudioDeviceChain());
		unselectForRecording(); // just in case
		try {
			// When no track can be played, only a message is printed. The performance stopped
			// above stays stopped.
			if (project.getPlaybackTracks().isEmpty()) {
				println("no tracks for playback available");
			} else {
				project.setFramePosition(framePosition);
				performanceManager.start();
			}
		} catch (IOException e) {
			performanceManager.stop();
			throw e;
		} catch (AudioIOException e) {
			performanceManager.stop();
			throw e;
		}
	}

	/**
	 * Walks the chain and subscribes this console to each device that offers a console interface.
	 * Devices without one are skipped.
	 */
	private void registerCommandLineUserInterfaceListener(AudioDeviceChain chain) {
		for (ChainableAudioDevice device : chain.getAudioDevices()) {
			UserInterfaceContext<AudioDevice> userInterfaceContext = (UserInterfaceContext<AudioDevice>) device.getUserInterfaceContext();
			CommandLineUserInterface commandLineUserInterface = userInterfaceContext.getCommandLineUserInterface(device);
			if (commandLineUserInterface != null) {
				commandLineUserInterface.addCommandLineUserInterfaceListener(this);
			}
		}
	}

	/**
	 * Called by device interfaces during a performance. The leading carriage return makes each
	 * update overwrite the same console line.
	 */
	@Override public void commandLineUserInterfacePerformanceDisplayStringUpdate(CommandLineUserInterface commandLineUserInterface) {
		commandLineUserInterfaces.add(commandLineUserInterface);
		boolean rec = performanceManager.isRecording();
		// The result is stored in a long, so whole seconds are truncated. For example, 66150
		// frames at 44100 frames per second shows 1 second.
		long seconds = project.getFramePosition() / project.getFrameRate();
		print("\r" + (rec ? "Recording" : "Playback") + " " + UIFormatHelper.formatTime(seconds));
		// Iterates over a copy, so interfaces added to the set while the line is printed do not
		// disturb the loop.
		for (CommandLineUserInterface clui : new LinkedHashSet<CommandLineUserInterface>(commandLineUserInterfaces)) {
			print(" " + clui.getPerformanceDisplayString());
		}
	}

	/**
	 * Track numbers are 1-based. For an invalid number, getTrack prints a message and nothing else
	 * happens.
	 */
	private void selectTrack(Matcher m) throws Exception {
		int trackNumber = Integer.parseInt(m.group(1));
		AudioTrack trackAtNumber = getTrack(trackNumber);
		if (trackAtNumber != null) {
			String subcommand = m.group(2);
			if (subcommand != null && !subcommand.trim().isEmpty()) {
				// process the subcommand only temporarily on the selected track
				AudioTrack before = selectedTrack;
				selectedTrack = trackAtNumber;
				// interpret the subcommand temporarily on the selected track
				exec(subcommand);
				// Re-reads the selection after the subcommand ran. If the subcommand deleted the
				// track, selectedTrack is null and the track number is left out of the message.
				println("Command '" + subcommand + "' executed" + (getSelectedTrackNumber() != null ? " on track " + getSelectedTrackNumber() : "") + ".");
				// restore the selection before executing the subcommand
				selectedTrack = before;
				// we do not leave this track selected
				showTracks();
			} else {
				// this track will be the selected track now
				selectedTrack = trackAtNumber;
				showTracks();
			}
		}
	}

	/**
	 * Numbering follows the iteration order of getAudioTracks, the same order that showTracks and
	 * getSelectedTrackNumber use. The collection is copied to an array on every call.
	 */
	private AudioTrack getTrack(int trackNumber) {
		Collection<AudioTrack> audioTracks = project.getAudioTracks();
		if (trackNumber < 1 || trackNumber > audioTracks.size()) {
			println("track " + trackNumber + " does not exit. There are " + audioTracks.size() + " tracks.");
			return null;
		} else {
			return audioTracks.toArray(new AudioTrack[0])[trackNumber - 1];
		}
	}

	@SuppressWarnings("unchecked")
	private void editAudioDevice(String propertyName, String newValue) {
		if (selectedTrack == null) {
			println("no track selected.");
			return;
		}
		
		// Collects playback devices, then capture devices, then the source device. The set drops a
		// device found in both chains and keeps that order for the search below.
		Collection<AudioDevice> devices = new LinkedHashSet<AudioDevice>(selectedTrack.getPlaybackAudioDeviceChain().getAudioDevices());
		devices.addAll(selectedTrack.getCaptureAudioDeviceChain().getAudioDevices());
		SourceAudioDevice sourceAudioDevice = selectedTrack.getSourceAudioDevice();
		if (sourceAudioDevice != null) {
			devices.add(sourceAudioDevice);
		}
		for (AudioDevice audioDevice : devices) {
			try {
				UserInterfaceContext<AudioDevice> userInterfaceContext = (UserInterfaceContext<AudioDevice>) audioDevice.getUserInterfaceContext();
				CommandLineUserInterface commandLineUserInterface = userInterfaceContext.getCommandLineUserInterface(audioDevice);
				// The first device whose interface accepts the property wins and the search ends,
				// so a property name shared by several devices changes only the earliest one.
				if (commandLineUserInterface != null && commandLineUserInterface.modifyAudioDevice(propertyName, newValue)) {
					showTracks();
					return;
				}
			} catch (Throwable e) {
				// Prints the full stack trace and then walks the cause chain to its innermost
				// exception. Only that innermost exception's class name and message are shown, and
				// the search stops there.
				e.printStackTrace();
				// find the root cause and show only that:
				Throwable searchCause = e;
				Throwable rootCause;
				do {
					rootCause = searchCause;
					searchCause = rootCause.getCause();
				} while (searchCause != null);
				println(rootCause.getClass().getSimpleName() + ": " + rootCause.getMessage());
				return;
			}
		}
		
		println("Device property '" + propertyName + "' not found.");
	}

	/**
	 * Matches names exactly, case included, against the devices already in the chain. The first
	 * device with that name is switched.
	 */
	private void enableDevice(String audioDeviceName, boolean enabled, AudioDeviceChain audioDeviceChain) throws AudioDeviceRegistryException, InstantiationException, IllegalAccessException, IOException, ClassNotFoundException {
		for (ChainableAudioDevice audioDevice : audioDeviceChain.getAudioDevices()) {
			String name = audioDevice.getName();
			if (name.equals(audioDeviceName)) {
				audioDevice.setEnabled(enabled);
				println(AudioDevice.class.getSimpleName() + " '" + audioDevice.getName() + "' " + (enabled ? "enabled." : "disabled."));
				showInfo();
				return;
			}
		}
		// Only enabling may add a device. Disabling a name that is not in the chain reports it as
		// not found.
		if (enabled) {
			Class<ChainableAudioDevice> availableClass = AudioDeviceRegistry.getInstance().getChainableAudioDeviceClassByName(audioDeviceName);
			if (availableClass != null) {
				// A fresh instance from the registry, appended at the end of the chain.
				ChainableAudioDevice audioDevice = availableClass.newInstance();
				audioDevice.setEnabled(enabled);
				audioDeviceChain.addAudioDevice(audioDevice);
				println(AudioDevice.class.getSimpleName() + " '" + audioDevice.getName() + "' " + (enabled ? "enabled." : "disabled."));
				showInfo();
				return;
			}
		}
		println("Device '" + audioDeviceName + "' not found." );
	}

	/**
	 * Returns right after the removal, so the loop never advances over the changed chain. Only the
	 * first device with the given name is removed.
	 */
	private void removeDevice(String audioDeviceName, AudioDeviceChain audioDeviceChain) {
		for (ChainableAudioDevice audioDevice : audioDeviceChain.getAudioDevices()) {
			if (audioDevice.getName().equals(audioDeviceName)) {
				audioDeviceChain.removeAudioDevice(audioDevice);
				println(AudioDevice.class.getSimpleName() + " '" + audioDevice.getName() + "' removed.");
				showInfo();
				return;
			}
		}
		println(AudioDevice.class.getSimpleName() + " '" + audioDeviceName + "' not found.");
	}

	private void showPcmSignalOfSelectedTrack() {
		if (selectedTrack == null) {
			println("no track selected.");
		} else if (selectedTrack.getSourceAudioDevice() == null) {
			println("no source device defined for this track.");
		} else {
			try {
				// A stub observer that reports zero for every position and latency and ignores
				// position changes.
				FrameObserver frameObserver = new FrameObserver() {
					@Override public long getCurrentFramePosition() {
						return 0;
					}
					@Override public void setFramePosition(long framePosition) {
					}
					@Override public long getLatencyInFrames() {
						return 0;
					}
					@Override public long getReaderFramePosition() {
						return 0;
					}
				};
				AudioFormat audioFormat = project.getAudioFormat();
				float frameRate = audioFormat.getFrameRate();
				int sampleSizeInBits = audioFormat.getSampleSizeInBits();
				AudioDataReader base = selectedTrack.getSourceAudioDevice().createAudioDataReader(frameRate, sampleSizeInBits, frameObserver);
				if (base != null) {
					// Wraps the source reader with the track's playback chain, so the plot shows
					// the signal after playback devices. The capture chain is not applied.
					AudioDataReader reader = selectedTrack.getPlaybackAudioDeviceChain().createAudioDataReaderChain(base, frameRate, sampleSizeInBits, frameObserver);

					// plot the audio buffer
					AudioDataPlotter plotter = new AudioDataPlotter(reader, sampleSizeInBits);
					// The plotter is closed after showJFrame returns, which releases the reader
					// chain.
					plotter.showJFrame(true);
					plotter.close();
				} else {
					println("no active audio file.");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void showMixedPcmSignal() {
		try {
			// Takes every track out of recording mode before building the mixdown reader.
			unselectForRecording(); // just in case
			AudioDataReader reader = new ProjectMixdown(project).createAudioDataReader();
			int sampleSizeInBits = project.getAudioFormat().getSampleSizeInBits();
			// plot the mixed audio of all tracks
			AudioDataPlotter plotter = new AudioDataPlotter(reader, sampleSizeInBits);
			plotter.showJFrame(true);
			plotter.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			println(e.getMessage());
		} catch (AudioIOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Covers every track in the project, not only the selected one.
	 */
	private void unselectForRecording() throws IOException, AudioIOException {
		for (AudioTrack otherTrack : project.getAudioTracks()) {
			otherTrack.unselectForRecording();
		}
	}

	/**
	 * An empty answer defaults to "y". If the directory cannot be created, the program exits with
	 * -1. If the user declines, it exits with 0, since no project can exist without a directory.
	 */
	private void assertExists(File dir) {
		if (!dir.exists()) {
			String cmd = read("directory '" + dir.getAbsolutePath() + "' does not exist. Should I create it? [Y|n]", "y");
			if (cmd.equalsIgnoreCase("y")) {
				if (!dir.mkdirs()) {
					println("Cannot create directory '" + dir.getAbsolutePath() + "'. Exiting.");
					System.exit(-1);
				}
			} else {
				println("We need a project directory to work. Exiting.");
				System.exit(0);
			}
		}
	}

	private void showAudioQuality() {
		println("Audio Quality: " + project.getChannels() + " Channels, " + project.getSampleRate() + " Hz, " + project.getSampleSizeInBits() + " bit, " + project.getFrameRate() + " frames/sec, " + project.getFrameSizeInBytes() + " bytes/frame, " + (project.isBigEndian() ? "BigEndian" : "LittleEndian"));
	}

	/**
	 * A failed mixer lookup prints its message and the rest of the report still follows.
	 */
	private void showInfo() {
		showAudioQuality();
		AudioMixer audioMixer = AudioMixer.getInstance();
		try {
			println("Mixer for Playback: " + audioMixer.getPlaybackMixer());
			println("Mixer for Recording: " + audioMixer.getCaptureMixer());
		} catch (AudioIOException e) {
			println(e.getMessage());
		}
		println("Playback Buffer Size: " + audioMixer.getPlaybackBufferSizeInSamples() + " samples");
		println("Capture Buffer Size: " + audioMixer.getCaptureBufferSizeInSamples() + " samples");
		print("Master Devices: ");
		printAudioDevices(project.getMasterAudioDeviceChain().getAudioDevices().toArray(new ChainableAudioDevice[0]));
		println();
		// Tracks
		Collection<AudioTrack> audioTracks = project.getAudioTracks();
		// Only when there are no tracks does this print the selection state and the count "0
		// Tracks" with no line break. showTracks prints nothing for an empty list.
		if (audioTracks.isEmpty()) {
			print(getSelectedTrackNumber() == null ? "No track selected" : "Selected track " + getSelectedTrackNumber());
			print(", " + audioTracks.size() + " Tracks, ");
		}
		showTracks();
	}

	/**
	 * Marks the selected track with an arrow. Numbers start at 1 to match the numbers typed for
	 * selection.
	 */
	private void showTracks() {
		Integer selectedTrackNumber = getSelectedTrackNumber();
		Collection<AudioTrack> audioTracks = project.getAudioTracks();
		int maxtracks = audioTracks.size();
		int i = 1;
		for (AudioTrack track : audioTracks) {
			print(selectedTrackNumber != null && selectedTrackNumber.intValue() == i ? '\u279E' : ' ');
			// up to 10 tracks show the circled numbers which can be found in the
			// range 0x2780 to 0x2789
			String tracksymbol = maxtracks <= 10 ? "" + (char)(0x2780 + i - 1) : "" + i;
			if (track.getName() != null && !track.getName().trim().isEmpty()) {
				print(tracksymbol + " " + track.getName() + " ");
			} else {
				print("Track " + tracksymbol + " ");
			}
			if (track.getDescription() != null && !track.getDescription().trim().isEmpty()) {
				print(track.getDescription());
				// break line if too long
				if (track.getDescription().trim().length() > 80 - 4) {
					println();
					print("    ");
				} else {
					print(" ");
				}
			}
			print(" PB: ");
			printAudioDevices(track.getPlaybackAudioDeviceChain().getAudioDevices().toArray(new ChainableAudioDevice[0]));
			print(", REC: ");
			printAudioDevices(track.getCaptureAudioDeviceChain().getAudioDevices().toArray(new ChainableAudioDevice[0]));
			print(", SRC: ");
			SourceAudioDevice sourceAudioDevice = track.getSourceAudioDevice();
			if (sourceAudioDevice != null) {
				printAudioDevices(sourceAudioDevice);
			} else {
				print("(no source device)");
			}
			println();
			i++;
		}
	}

	@SuppressWarnings("unchecked")
	private static void printAudioDevices(AudioDevice... audioDevices) {
		int j = 0;
		for (AudioDevice audioDevice : audioDevices) {
			if (j++ > 0) {
				print(" ");
			}
			UserInterfaceContext<AudioDevice> userInterfaceContext = (UserInterfaceContext<AudioDevice>) audioDevice.getUserInterfaceContext();
			CommandLineUserInterface commandLineUserInterface = userInterfaceContext.getCommandLineUserInterface(audioDevice);
			if (commandLineUserInterface != null) {
				String displayString = commandLineUserInterface.getDisplayString();
				// use the enclosed representation for audio devices that can be disabled and are disabled
				boolean disabledAudioDevice = audioDevice instanceof ChainableAudioDevice && !((ChainableAudioDevice)audioDevice).isEnabled();
				if (disabledAudioDevice) {
					print("{");
				}
				print(displayString);
				if (disabledAudioDevice) {
					print("}");
				}
			}
		}
	}

	/**
	 * Finds the position of the selected track by equals in project order. Returns null when
	 * nothing is selected or the track is no longer in the project.
	 */
	private Integer getSelectedTrackNumber() {
		if (selectedTrack != null) {
			int i = 1;
			for (AudioTrack track : project.getAudioTracks()) {
				if (selectedTrack.equals(track)) {
					return i;
				}
				i++;
			}
		}
		return null;
	}

	/**
	 * Returns null to mean the system default mixer. With three mixers listed, "0" or an empty
	 * answer picks the default, "2" picks the second mixer, and "5" or "-1" keeps the current one.
	 */
	private HardwareMixer selectMixer(HardwareMixer currentMixer, Collection<HardwareMixer> availableMixers) {
		List<HardwareMixer> mixerList = new ArrayList<HardwareMixer>(availableMixers);
		final int len = mixerList.size();
		for (int i = 0; i < len; i++) {
			println("Mixer " + (i + 1) + ": " + mixerList.get(i).getDescription());
		}
		if (currentMixer != null) {
			println("Currently selected mixer is " + currentMixer);
		} else {
			println("Currently selected mixer is the systems default mixer.");
		}
		// Input that is not a number falls back to the default of 0, which selects the default
		// mixer.
		int mixerNumber = readInt("Please select a mixer number (choose 0 for default mixer)", 0);
		if (mixerNumber < 0 || mixerNumber > len) {
			if (currentMixer != null) {
				println("Selecting mixer " + currentMixer);
			} else {
				println("Selecting default mixer.");
			}
			return currentMixer;
		}
		if (mixerNumber == 0) {
			println("Selecting default mixer.");
			return null;
		}
		HardwareMixer newMixer = mixerList.get(mixerNumber - 1);
		println("Selecting mixer " + newMixer);
		return newMixer;
	}

	private void selectProjectAudioQuality() {
		// Each prompt offers the current value as its default, so pressing Enter keeps that
		// setting unchanged.
		project.setChannels(AudioChannels.fromChannelCount(readInt("Please select the project's default channel count", project.getChannels().getChannelCount())));
		project.setSampleRate(readInt("Please select the project's default sample rate", project.getSampleRate()));
		project.setSampleSizeInBits(readInt("Please select the project's default sample size in bits", project.getSampleSizeInBits()));
		showAudioQuality();
	}

	/**
	 * Input that is not a number prints a notice and returns the default. For example, "abc" at a
	 * prompt with default 44100 returns 44100.
	 */
	private int readInt(String msg, int defaultValue) {
		String newValueStr = read(msg + " [" + defaultValue + "]", String.valueOf(defaultValue));
		int newValue;
		if (newValueStr == null) {
			newValue = defaultValue;
		} else {
			try {
				newValue = Integer.parseInt(newValueStr);
			} catch (NumberFormatException e) {
				println(newValueStr + " is no valid number. Using " + defaultValue);
				newValue = defaultValue;
			}
		}
		return newValue;
	}

	/**
	 * A template that fails to load is only reported, and the project still opens with
	 * projectTemplate unset. Any failure to load an existing project file ends the program with
	 * -1.
	 */
	private void open(File file, File template) {
		try {
			if (template != null) {
				projectTemplate = AudioProject.load(template);
			} else {
				projectTemplate = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (file.isFile()) {
			// open the project directly
			try {
				project = AudioProject.load(file);
				project.fireAudioProjectOpened(); // will be closed at exit
				// The opened and activated events fire only on this path, where an existing
				// project file was given directly.
				project.fireAudioProjectActivated(); // only for command line interface the project is immediately active
			} catch (Exception e) {
				e.printStackTrace();
				// cannot open this existing project. Exiting.
				System.exit(-1);
			}
		} else {
			// file is not a file, so it could be the directory or a .audio file that does not exist
			String projectName;
			File dir;
			// The name is lower-cased before the ending test. For example, "song" followed by the
			// project file ending gives the project name "song", and its parent, or the working
			// directory, becomes the folder.
			if (file.getName().toLowerCase().endsWith(AudioProject.FILEENDING)) {
				// file is a ".audio" file that does not exist
				String name = file.getName();
				projectName = name.substring(0, name.length() - AudioProject.FILEENDING.length());
				dir = file.getParentFile();
				if (dir == null) {
					// use the current path
					dir = new File(new File("").getAbsolutePath());
				}
			} else {
				// file is a non existent directory or the current path
				if (file.getName().isEmpty() && (dir = new File(new File("").getAbsolutePath())).isDirectory()) {
					// the current path
					projectName = dir.getName();
				} else {
					// the directory given
					projectName = file.getName();
					dir = file;
				}
			}
			// May ask the user and may end the program before any project exists.
			assertExists(dir);
			String absoluteDirPath = dir.getAbsolutePath();
			loadOrCreateNewProject(projectName, absoluteDirPath);
		}
		// Both branches above leave project set, so the manager is built against the loaded or
		// newly created project.
		performanceManager = new PerformanceManager(project);
		performanceManager.addPerformanceListener(new PerformanceAdapter() {
			@Override public void performanceStarted() {
				// clear commandLineUserInterfaces
				commandLineUserInterfaces.clear();
			}
		});
		// Binds the observer that initSyncManager passed to the SyncManager to this project.
		audioProjectLifecycleObserver.registerAudioProject(project);
		showInfo();
	}

	/**
	 * The project file path is the folder, the platform separator, the name and the project file
	 * ending. An existing file is loaded, and a load failure exits with -1.
	 */
	private void loadOrCreateNewProject(String projectName, String absoluteDirPath) {
		File projectFile = new File(absoluteDirPath + System.getProperty("file.separator") + projectName + AudioProject.FILEENDING);
		if (projectFile.exists() && projectFile.isFile()) {
			try {
				project = AudioProject.load(projectFile);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(-1);
			}
		} else {
			// new project created
			try {
				// If creating from the template throws, an empty project in the same folder is
				// used instead. The name and file are then set on whichever project resulted.
				project = AudioProject.createAudioProject(absoluteDirPath, projectTemplate);
			} catch (Exception e) {
				e.printStackTrace();
				// if there is no template or the template is corrupt, we can create an empty project
				project = new AudioProject(absoluteDirPath);
			}
			project.setName(projectName);
			project.setProjectFile(projectFile);
			println("New Project created.");
			println("Enter 'help' for a list of commands.");
		}
	}

	private void listen() {
		try {
			// Commands are built here, after open, so the closures can rely on project and
			// performanceManager being set.
			createCommands();
			String line;
			while ((line = br.readLine()) != null) {
				// Pieces run in order and independently, so a failing piece does not stop the next
				// one. Trailing empty pieces are dropped by split, so "i#" runs only "i".
				String cmds[] = line.split("#"); // multiple commands allowed
				for (String cmd : cmds) {
					try {
						exec(cmd);
					} catch (IllegalArgumentException e) {
						// print the exception message but not the whole stack trace:
						System.err.println(e.getMessage());
					} catch (Throwable e) {
						System.err.println("This error might be a bug:");
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			// A read error ends the loop, and with it the session.
			println(e.getMessage());
		}
	}

	/**
	 * Calls matches on each command in order and executes only the first one that matches. Lines
	 * no command accepts are echoed back as unknown.
	 */
	private void exec(String line) throws Exception {
		line = line.trim();

		boolean found = false;
		for (Command command : commands) {

			if (command.matches(line)) {
				found = true;
				command.execute();
				break;
			}

		}
		if (!found) {
			println("Unknown command: " + line);
		}
	}

	/**
	 * "--version" or "-v" anywhere prints the version and returns. The argument right after "-t"
	 * is the template, and the first argument not starting with "-" is the project. Other flags
	 * and any later plain arguments are ignored.
	 */
	public static void main(String[] args) {
		File projectFile = null;
		File templateFile = null;
		String lastArg = null;
		for (String arg : args) {
			if ("--version".equals(arg) || "-v".equals(arg)) {
				printVersion();
				return;
			} else if ("-t".equals(lastArg)) {
				templateFile = new File(arg);
			} else if (projectFile == null && !arg.startsWith("-")) {
				// For "-t tpl proj", "-t" is skipped as a flag, "tpl" becomes the template because
				// lastArg is "-t", and "proj" becomes the project.
				projectFile = new File(arg);
			} else if ("--help".equals(arg)) {
				usage();
				return;
			}
			lastArg = arg;
		}
		if (projectFile == null) {
			// With no project argument, open resolves the empty path to the working directory.
			projectFile = new File("");
		}
		CliAudioRecorder cli = new CliAudioRecorder();
		// The sync manager is set up before open, so it holds the lifecycle observer before any
		// project exists.
		cli.initSyncManager();
		cli.open(projectFile, templateFile);
		cli.listen();
	}

	private void initSyncManager() {
		SyncManager sync = SyncManager.getInstance();
		sync.setAudioProjectLifecycleObservable(audioProjectLifecycleObserver);
		sync.addSynchronizationListener(new SynchronizationListener() {
			@Override public void syncSocketDisconnected(CommandSyncSocket commandSyncSocket) {
				println("sync connection closed: " + commandSyncSocket.getSocket().getInetAddress());
			}
			@Override public void syncSocketConnected(CommandSyncSocket commandSyncSocket) {
				println("sync connection opened: " + commandSyncSocket.getSocket().getInetAddress());
			}
			@Override public void syncServerStopped() {
				println("sync service stopped");
			}
			@Override public void syncServerStarted(int port) {
				println("sync service started at port " + port);
			}
			@Override public void syncExceptionOccured(Exception e) {
				println("sync error: "+e.getMessage());
			}
		});
		sync.initialize();
	}

	private static void usage() {
		println("usage: java " + CliAudioRecorder.class.getName() + " [project-file" + AudioProject.FILEENDING
				+ "]|[new project-path] [-t <project-template-file" + AudioProject.FILEENDING + ">]");
	}

	/**
	 * The class loader returns the first manifest on the class path. A missing Git-Commit
	 * attribute prints as "null".
	 */
	private static void printVersion() {
		InputStream is = CliAudioRecorder.class.getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF");
		if (is == null) {
			println("No manifest file found.");
			return;
		}

		try {
			Manifest mf = new Manifest(is);
			Attributes mainAttributes = mf.getMainAttributes();
			println(mainAttributes.getValue("Git-Commit"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the project and then fires the stored event. A failure is reported but not rethrown,
	 * so the calling command finishes normally.
	 */
	private void save(boolean createBackupFile) {
		try {
			project.store(createBackupFile);
			project.fireAudioProjectStored();
		} catch (Exception e) {
			println("error while saving the project: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The prompt ends without a line break. A blank line, end of input or a read error all return
	 * defaultValue.
	 */
	private String read(String message, String defaultValue) {
		print(message + ": ");
		String ret = null;
		try {
			ret = br.readLine();
		} catch (IOException e) {
			println(e.getMessage());
		}
		if (ret == null || ret.trim().isEmpty()) {
			ret = defaultValue;
		}
		return ret;
	}

	private void showHelp() throws AudioDeviceRegistryException, IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The syntax column is padded to 25 characters, and description lines after the first
		// print under an empty syntax column.
		String commandFormatPattern = "%-25s %s%n";

		for (Command command : commands) {
			String description = command.getDescription();
			String[] descriptionLines = description.split(LINESEP);
			printf(commandFormatPattern, command.getSyntax(), descriptionLines[0]);
			for (int i = 1, n = descriptionLines.length; i < n; i++) {
				printf(commandFormatPattern, "", descriptionLines[i]);
			}
		}
		println();
		println("Additional Features:");
		printf(commandFormatPattern, "<any number><command>", "Select the track with number <any number> temporarily and execute <command> on it.");
		printf(commandFormatPattern, "", "For example: '5c mute true' mutes track 5 without a permanent selection of track 5.");
		printf(commandFormatPattern, "<command>#<command>#...", "Execute multiple commands. This is also combinable with <any number><command> and aliases.");
		println();
		println("Available " + AudioDevice.class.getSimpleName() + "s:");
		printf(commandFormatPattern, "<audio device> Class", AudioDevice.class.getSimpleName() + " implementation class name");
		printf("    %-25s %-15s %-15s%n", "<device-property>", "Default Value", "Options and Ranges");
		// Creates and initializes a throwaway instance of every registered device class against
		// the current project to print its help. Classes with no console interface are skipped.
		for (Class<?> clas : AudioDeviceRegistry.getInstance().getAudioDeviceClasses()) {
			try {
				AudioDevice audioDevice = (AudioDevice) clas.newInstance();
				audioDevice.initialize(project);
				@SuppressWarnings("unchecked")
				UserInterfaceContext<AudioDevice> userInterfaceContext = (UserInterfaceContext<AudioDevice>) audioDevice.getUserInterfaceContext();
				CommandLineUserInterface commandLineUserInterface = userInterfaceContext.getCommandLineUserInterface(audioDevice);
				if (commandLineUserInterface != null) {
					printf(commandFormatPattern, audioDevice.getName(), clas.getSimpleName() + (audioDevice instanceof SourceAudioDevice ? " (source device)" : ""));
					print(commandLineUserInterface.getHelpString());
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * All console output in this class goes to System.out, except the error reports in listen,
	 * which use System.err.
	 */
	private static void println() {
		println("");
	}

	private static void println(String str) {
		System.out.println(str);
	}

	private static void print(String str) {
		System.out.print(str);
	}

	private static void print(char c) {
		System.out.print(c);
	}

	private static void printf(String format, Object... args) {
		System.out.printf(format, args);
	}

}
