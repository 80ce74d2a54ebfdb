/*
 * Checks a track's playback AudioDeviceChain in two ways. First, audio read through the reader
 * chain it builds passes its enabled devices in the order they were added, and a monitor can be
 * taken after any one of them. Second, moving a device only swaps it with a neighbour, and
 * listeners hear only about moves that change the order.
 */
package org.branero.model;

import static org.branero.model.AudioTestSupport.assertFrames;
import static org.branero.model.AudioTestSupport.command;
import static org.branero.model.AudioTestSupport.newChainableDevice;
import static org.branero.model.AudioTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.branero.io.AudioDataReader;
import org.branero.io.IntArrayAudioDataReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioDeviceChainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * -6 dB, then a disabled mute, then pan fully right: the monitor behind the first device shows
	 * its output before the pan acts on it.
	 */
	@Test
	public void audioRunsThroughTheEnabledDevicesInChainOrder() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		AudioTrack track = new AudioTrack(project);
		AudioDeviceChain chain = track.getPlaybackAudioDeviceChain();
		ChainableAudioDevice attenuate = newChainableDevice("Volume");
		ChainableAudioDevice mute = newChainableDevice("Volume");
		ChainableAudioDevice panRight = newChainableDevice("Volume");
		chain.addAudioDevice(attenuate);
		chain.addAudioDevice(mute);
		chain.addAudioDevice(panRight);
		command(attenuate, "Level", "-6");
		command(mute, "Mute", "true");
		mute.setEnabled(false);
		command(panRight, "Pan", "1");
		// 64 interleaved stereo frames, every sample 10000.
		int[] in = new int[64 * 2];
		Arrays.fill(in, 10000);

		// The reader chain is built before any monitor is looked up, and the disabled mute gets no
		// monitor in it. The attenuation monitor is switched on before the read so that it
		// captures this block.
		AudioDataReader reader = chain.createAudioDataReaderChain(new IntArrayAudioDataReader(in), project.getFrameRate(), project.getSampleSizeInBits(), null);
		assertNull(project.findMonitor(mute));
		Monitorable afterAttenuation = project.findMonitor(attenuate);
		afterAttenuation.setMonitorEnabled(true);
		int[] out = read(reader, 64);

		// -6 dB is a factor of about 0.501, so 10000 becomes 5011. The full right pan then leaves
		// 0 on the left, and the disabled mute lets the signal through unchanged.
		assertFrames(out, 0, 64, 0, 5011);
		assertFrames(afterAttenuation.getMonitorData(), 0, 64, 5011, 5011);
	}

	@Test
	public void aDeviceMovesOnlyBetweenItsNeighbours() throws Exception {
		AudioDeviceChain chain = new AudioTrack(new AudioProject(folder.getRoot().getAbsolutePath())).getPlaybackAudioDeviceChain();
		ChainableAudioDevice first = newChainableDevice("Volume");
		ChainableAudioDevice last = newChainableDevice("Reverb");
		chain.addAudioDevice(first);
		chain.addAudioDevice(last);
		final List<Boolean> moves = new ArrayList<Boolean>();
		chain.addAudioDeviceChainListener(new AudioDeviceChainAdapter() {
			@Override
			public void audioDeviceMoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain, boolean increment) {
				moves.add(increment);
			}
		});

		// The first device can't move down and the last can't move up, so the order stays the same
		// and no move event is sent.
		chain.decrementAudioDevicePositionIndex(first);
		chain.incrementAudioDevicePositionIndex(last);
		assertEquals(Arrays.asList(first, last), new ArrayList<ChainableAudioDevice>(chain.getAudioDevices()));
		assertTrue(moves.isEmpty());

		// Moving the first device up swaps it with its only neighbour and sends exactly one event,
		// with increment true.
		chain.incrementAudioDevicePositionIndex(first);
		assertEquals(Arrays.asList(last, first), new ArrayList<ChainableAudioDevice>(chain.getAudioDevices()));
		assertEquals(Arrays.asList(true), moves);
	}
}
