package org.branero.model;

import static org.branero.model.AudioTestSupport.command;
import static org.branero.model.AudioTestSupport.newChainableDevice;
import static org.branero.model.AudioTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AudioDeviceValueTest {

	/**
	 * A float value (Volume's level, -40..6 dB): the bounds are taken, a value past them is
	 * refused and the old one kept.
	 */
	@Test
	public void aValueOutOfItsRangeIsRefused() throws Exception {
		ChainableAudioDevice volume = newChainableDevice("Volume");
		command(volume, "Level", "6");
		assertRefused(volume, "Level", "6.5");
		assertEquals("6.0", value(volume, "Level"));
		command(volume, "Level", "-40");
		assertRefused(volume, "Level", "-41");
		assertEquals("-40.0", value(volume, "Level"));
	}

	private static void assertRefused(AudioDevice device, String property, String value) throws Exception {
		try {
			command(device, property, value);
			fail(property + " " + value + " was taken");
		} catch (IllegalArgumentException expected) {
		}
	}
}
