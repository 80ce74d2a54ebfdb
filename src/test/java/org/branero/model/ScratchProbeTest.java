package org.branero.model;

import static org.branero.model.AudioTestSupport.*;
import java.io.File;
import org.branero.io.IntArrayAudioDataReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScratchProbeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void probe() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		AudioTrack t = new AudioTrack(project);
		for (Class<ChainableAudioDevice> c : AudioDeviceRegistry.getInstance().getChainableAudioDeviceClasses()) {
			ChainableAudioDevice d = c.newInstance();
			t.getPlaybackAudioDeviceChain().addAudioDevice(d);
			d.getAudioDeviceValues();
			d.getUserInterfaceContext();
		}
		t.getPlaybackAudioDeviceChain().createAudioDataReaderChain(new IntArrayAudioDataReader(new int[4096]), 44100, 16, null).read(new int[2048]);
		File file = new File(folder.getRoot(), "p.audio");
		project.setProjectFile(file);
		project.store();
		System.out.println(new String(java.nio.file.Files.readAllBytes(file.toPath())));
		AudioProject loaded = AudioProject.load(file);
		for (ChainableAudioDevice d : loaded.getAudioTracks().iterator().next().getPlaybackAudioDeviceChain().getAudioDevices()) {
			System.out.println(d.getName() + " " + d.getAudioDeviceValues().size());
		}
	}
}
