package org.branero.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class AudioDeviceRegistryTest {

	@Test
	public void eachListedDeviceIsFoundByItsNameAsSourceOrChainable() throws Exception {
		AudioDeviceRegistry registry = AudioDeviceRegistry.getInstance();
		Set<String> sources = new HashSet<String>();
		for (Class<SourceAudioDevice> clas : registry.getSourceAudioDeviceClasses()) {
			String name = clas.newInstance().getName();
			assertTrue(sources.add(name));
			assertSame(clas, registry.getSourceAudioDeviceClassByName(name));
			assertNull(registry.getChainableAudioDeviceClassByName(name));
			// The command line's "sp <audio device>" takes one word.
			assertTrue(name, name.matches("\\w+"));
		}
		Set<String> chainables = new HashSet<String>();
		for (Class<ChainableAudioDevice> clas : registry.getChainableAudioDeviceClasses()) {
			String name = clas.newInstance().getName();
			assertTrue(chainables.add(name));
			assertSame(clas, registry.getChainableAudioDeviceClassByName(name));
			assertNull(registry.getSourceAudioDeviceClassByName(name));
		}

		assertEquals(new HashSet<String>(Arrays.asList("Recorder", "Drum")), sources);
		assertEquals(new HashSet<String>(Arrays.asList("Volume", "Volume/SPPM", "SPPM", "Compressor", "Reverb", "Low Pass Filter",
				"Hi Pass Filter", "Band Pass Filter", "Band Stop Filter", "Parametric EQ", "FFT Analyzer")), chainables);
		assertEquals(sources.size() + chainables.size(), registry.getAudioDeviceClasses().size());
		assertNull(registry.getChainableAudioDeviceClassByName("Delay"));
	}
}
