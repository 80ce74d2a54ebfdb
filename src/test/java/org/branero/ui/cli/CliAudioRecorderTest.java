package org.branero.ui.cli;

import static org.branero.model.AudioTestSupport.runCommandLine;
import static org.branero.model.AudioTestSupport.value;
import static org.branero.model.AudioTestSupport.writeWave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.branero.model.AudioProject;
import org.branero.model.AudioTrack;
import org.branero.model.ChainableAudioDevice;
import org.branero.model.SourceAudioDevice;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the command-line program through its standard input and output, as a user does. The
 * program ends at the end of input without saving, except for "q", which exits the JVM and so
 * runs in a process of its own.
 */
public class CliAudioRecorderTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void recordsPlaysBackAndMixesDownANewProject() throws Exception {
		File dir = new File(tmp.getRoot(), "song");
		File capture = writeWave(tmp.newFile("capture.wav"), 1, 44100, i -> (int) (10000 * Math.sin(i * 0.06)));
		System.setProperty("soundcard.capture", capture.getPath());
		String out;
		try {
			// The pause before a line runs while the command before it performs. The take is saved
			// by the next command that changes the project.
			out = runCommandLine(dir, "y", "n", "n", "1", "sp Recorder", "r", 1500, "", "b", 300, "", "mixdown", "name Take");
		} finally {
			System.clearProperty("soundcard.capture");
		}
		assertTrue(out, out.contains("stop recording ...") && out.contains("stop playback ...") && out.contains("mixdown file "));
		AudioProject project = AudioProject.load(new File(dir, "song.audio"));
		assertEquals(2, project.getAudioTracks().size());
		SourceAudioDevice recorder = project.getAudioTracks().iterator().next().getSourceAudioDevice();
		assertEquals("Recorder", recorder.getName());
		assertTrue(recorder.isAudioDataAvailable());
		assertTrue("frames: " + recorder.getMaxFrame(), recorder.getMaxFrame() > 44100);
		File[] mixdowns = dir.listFiles((d, name) -> name.startsWith("songMixdown") && name.endsWith(".raw"));
		assertEquals(1, mixdowns.length);
		assertTrue(mixdowns[0].length() > 44100 * 4);
	}

	@Test public void devicesAreAddedChangedSwitchedOffAndRemoved() throws Exception {
		File dir = tmp.newFolder("devices");
		// "c mute" after a toggle must see the toggled value.
		String out = runCommandLine(dir, "n", "ep Volume", "c level -3", "c ToggleMute", "c mute false", "c ToggleMute", "dp Volume",
				"er SPPM", "dr SPPM", "rr SPPM", "em Compressor", "dm Compressor", "rm Compressor",
				"ep Nonexistent", "sp Nonexistent", "rm Nonexistent", "c nonexistent 1", "capturebuffer 2048", "mixdown");
		assertTrue(out, out.contains("Device 'Nonexistent' not found.\n")
				&& out.contains("Device 'Nonexistent' not found in the list of source audio device classes.")
				&& out.contains("AudioDevice 'Nonexistent' not found.")
				&& out.contains("Device property 'nonexistent' not found.")
				&& out.contains("set buffer size to 2048 samples") && out.contains("nothing to mix down"));
		AudioProject project = AudioProject.load(new File(dir, "devices.audio"));
		AudioTrack track = project.getAudioTracks().iterator().next();
		ChainableAudioDevice volume = track.getPlaybackAudioDeviceChain().getAudioDevices().iterator().next();
		assertEquals("Volume", volume.getName());
		assertFalse(volume.isEnabled());
		assertEquals("-3.0", value(volume, "Level"));
		assertEquals("true", value(volume, "Mute"));
		assertTrue(track.getCaptureAudioDeviceChain().getAudioDevices().isEmpty());
		assertTrue(project.getMasterAudioDeviceChain().getAudioDevices().isEmpty());
	}

	@Test public void aliasesSeveralCommandsHelpAndUnknownCommands() throws Exception {
		File dir = tmp.newFolder("alias");
		String alias = "^vol\\s*(-?\\d*[,.]?\\d*)$=c level $1";
		// An optional group that takes no part in the match stands for an empty text.
		String out = runCommandLine(dir, "n#ep Volume", "alias " + alias, "alias ^m(ute)?\\s+(\\w+)$=c mute $2", "m true",
				"vol -2,5#alias", "help", "xyz");
		assertTrue(out, out.contains("  " + alias + "\n") && out.contains("Unknown command: xyz"));
		assertTrue(out, out.contains("q                         Exit the application (Quit).")
				&& out.contains("Recorder                  RecordingAudioDevice (source device)")
				&& out.contains("    ToggleSolo ") && out.contains("    ShowSPPM "));
		// Aliases are kept in the settings folder for the next start.
		runCommandLine(dir, "1#vol 1");
		AudioTrack track = AudioProject.load(new File(dir, "alias.audio")).getAudioTracks().iterator().next();
		ChainableAudioDevice volume = track.getPlaybackAudioDeviceChain().getAudioDevices().iterator().next();
		assertEquals("1.0", value(volume, "Level"));
		assertEquals("true", value(volume, "Mute"));
	}

	/**
	 * An alias file that cannot be read, here for a pattern that does not compile, is left as it
	 * is when an alias is defined.
	 */
	@Test public void anAliasFileThatFailsToLoadIsNotOverwritten() throws Exception {
		File aliases = new File(tmp.newFolder("settings"), "alias.properties");
		Files.writeString(aliases.toPath(), "x=i\n[=help\n");
		runCommandLine(tmp.newFolder("broken"), "alias t=l", "alias u=i");
		assertEquals("x=i\n[=help\n", Files.readString(aliases.toPath()));
	}

	@Test public void quitSavesWithABackupAndExits() throws Exception {
		File dir = tmp.newFolder("quit");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-DconfigurationDirectory=" + tmp.newFolder("settings"), "-cp", System.getProperty("java.class.path"),
				CliAudioRecorder.class.getName(), dir.getPath()).redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write("n\nn\nname Lead\n1\nv\ny\nq\ni\n".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.exitValue());
		assertTrue(out, out.trim().endsWith("bye"));
		assertTrue(new File(dir, "quit.bak").isFile());
		AudioProject project = AudioProject.load(new File(dir, "quit.audio"));
		assertEquals(1, project.getAudioTracks().size());
		assertEquals("Lead", project.getAudioTracks().iterator().next().getName());
	}
}
