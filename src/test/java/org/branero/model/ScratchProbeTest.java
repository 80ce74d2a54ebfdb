package org.branero.model;

import static org.branero.model.AudioTestSupport.*;
import java.io.File;
import org.branero.io.RawFileAudioDataReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScratchProbeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void probe() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		File f = writeRaw(folder.newFile("a.raw"), project.getAudioFormat(), 1000, 7, 7);
		RawFileAudioDataReader r = new RawFileAudioDataReader(f, -100);
		int[] data = read(r, 1200);
		int zeros = 0, sevens = 0;
		StringBuilder sb = new StringBuilder();
		int last = -1, run = 0;
		for (int i = 0; i < 1200; i++) {
			int v = data[2 * i];
			if (v != last) { if (last != -1) sb.append(last).append('x').append(run).append(' '); last = v; run = 0; }
			run++;
		}
		sb.append(last).append('x').append(run);
		System.out.println(sb);
	}
}
