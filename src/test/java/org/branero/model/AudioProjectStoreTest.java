/*
 * Checks that a project written by store and read back by AudioProject.load keeps what a user set.
 * It also checks that ObjectStore's text form reads objects back with their sharing, cycles and
 * value types. The project tests compare the text describe builds before storing with the text
 * built from the loaded project, so a setting left out of describe goes unchecked. The ObjectStore
 * tests write into a StringBuilder and read that text back, using StoredNode for shapes the
 * project classes lack.
 */
package org.branero.model;

import static org.branero.model.AudioTestSupport.addFile;
import static org.branero.model.AudioTestSupport.addRecorder;
import static org.branero.model.AudioTestSupport.command;
import static org.branero.model.AudioTestSupport.newChainableDevice;
import static org.branero.model.AudioTestSupport.writeRaw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.branero.ui.gui.GuiSettingsDialogResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioProjectStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aStoredProjectLoadsBackWithTheSameContent() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		project.setName("My Song");
		project.setSampleRate(48000);
		AudioTrack vocals = new AudioTrack(project);
		vocals.setName("Vocals");
		vocals.setDescription("lead");
		// Take one is 1000 frames of 1/2 at frame 0. Take two, 500 frames of 3/4, is added at
		// frame 700, so the two takes overlap in the same sequence.
		SourceAudioDevice recorder = addRecorder(vocals, true, writeRaw(folder.newFile("take1.raw"), project.getAudioFormat(), 1000, 1, 2), 0);
		addFile(recorder, writeRaw(folder.newFile("take2.raw"), project.getAudioFormat(), 500, 3, 4), 700);
		ChainableAudioDevice volume = newChainableDevice("Volume");
		vocals.getPlaybackAudioDeviceChain().addAudioDevice(volume);
		command(volume, "Level", "-6.5");
		command(volume, "Pan", "-0.25");
		ChainableAudioDevice lowPass = newChainableDevice("Low Pass Filter");
		vocals.getPlaybackAudioDeviceChain().addAudioDevice(lowPass);
		command(lowPass, "LowPassCutOff", "500");
		// A disabled, hidden device checks that both flags survive the round trip.
		lowPass.setEnabled(false);
		lowPass.getUserInterfaceContext().setHidden(true);
		ChainableAudioDevice compressor = newChainableDevice("Compressor");
		vocals.getCaptureAudioDeviceChain().addAudioDevice(compressor);
		command(compressor, "Threshold", "-20");
		command(compressor, "Envelope", "Peak");
		command(compressor, "Linked", "false");
		AudioTrack drums = new AudioTrack(project);
		drums.setName("Drums");
		drums.setEnabled(false);
		ChainableAudioDevice reverb = newChainableDevice("Reverb");
		project.getMasterAudioDeviceChain().addAudioDevice(reverb);
		command(reverb, "Depth", "5");
		File file = new File(folder.getRoot(), "song.audio");
		project.setProjectFile(file);
		// The description is taken before store, so the comparison is against the state as the
		// test set it.
		String stored = describe(project);

		project.store();
		AudioProject loaded = AudioProject.load(file);

		assertEquals(stored, describe(loaded));
	}

	/**
	 * The command line creates a project with a folder path that lacks the trailing separator.
	 */
	@Test
	public void aProjectMovedWithItsFolderFindsItsFilesInTheNewFolder() throws Exception {
		File before = folder.newFolder("before");
		AudioProject project = new AudioProject(before.getAbsolutePath());
		new AudioTrack(project);
		project.setProjectFile(new File(before, "song.audio"));
		project.store();
		File after = new File(folder.getRoot(), "after");
		// Renaming the folder moves the stored file with it, and the old path is gone.
		assertTrue(before.renameTo(after));

		AudioProject moved = AudioProject.load(new File(after, "song.audio"));

		// take.raw is never written; only the resolution of a relative name against the new folder
		// is checked.
		assertEquals(new File(after, "take.raw"), moved.getRelativeFile("take.raw"));
	}

	@Test
	public void trackTextsThatAreEmptyOrHaveBlanksOrLineBreaksLoadBackUnchanged() throws Exception {
		AudioProject project = new AudioProject(folder.getRoot().getAbsolutePath());
		AudioTrack track = new AudioTrack(project);
		track.setName("");
		track.setDescription(" lead\nvocals ");
		File file = new File(folder.getRoot(), "song.audio");
		project.setProjectFile(file);
		project.store();

		// The project has a single track, so the first one is it.
		AudioTrack loaded = AudioProject.load(file).getAudioTracks().iterator().next();

		assertEquals("", loaded.getName());
		assertEquals(" lead\nvocals ", loaded.getDescription());
	}

	@Test
	public void objectsHeldByEachOtherSharedOrEqualReadBackOnceEach() throws Exception {
		StoredNode a = new StoredNode();
		StoredNode b = new StoredNode();
		StoredNode shared = new StoredNode();
		a.items.addAll(Arrays.asList(b, shared));
		b.items.addAll(Arrays.asList(a, shared));
		// "Aa" and "BB" have the same hash code; the two "BB" results are equal.
		shared.items.addAll(Arrays.asList(new GuiSettingsDialogResult("Aa"), new GuiSettingsDialogResult("BB"), new GuiSettingsDialogResult("BB")));
		// The same object, reachable both as a list item and as a field, has to come back as one
		// object.
		shared.reference = shared.items.get(0);

		StoredNode read = (StoredNode) storeAndRead(a);

		StoredNode readB = (StoredNode) read.items.get(0);
		StoredNode readShared = (StoredNode) read.items.get(1);
		// readB's first item is the read root itself, so the cycle from a to b and back to a is
		// rebuilt rather than copied.
		assertSame(read, readB.items.get(0));
		assertSame(readShared, readB.items.get(1));
		assertEquals(shared.items, readShared.items);
		assertSame(readShared.items.get(0), readShared.reference);
		// The two equal "BB" results stay two objects: identity, not equality, decides which
		// objects are joined.
		assertNotSame(readShared.items.get(1), readShared.items.get(2));
	}

	@Test
	public void valuesOfEveryShapeReadBack() throws Exception {
		StoredNode node = new StoredNode();
		node.values = new LinkedHashMap<String, Object>();
		// The Long and Float values have to come back as the same boxed types, because equals on
		// boxed numbers compares type as well as value; -5L does not equal the Integer -5.
		node.values.put("offset", -5L);
		node.values.put("gain", 1.0E-5f);
		node.letter = 'a';
		node.items.addAll(Arrays.asList(5, -1.5f, true, AudioChannels.Mono));
		// The field is declared as ArrayList, so the value read back has to be an ArrayList to be
		// assigned to it.
		node.arrayList = new ArrayList<Object>(Arrays.asList("x"));

		StoredNode read = (StoredNode) storeAndRead(node);

		assertEquals(node.values, read.values);
		assertEquals('a', read.letter);
		assertEquals(node.items, read.items);
		assertEquals(node.arrayList, read.arrayList);
	}

	/**
	 * ObjectStore writes into the StringBuilder and reads back from its text through a
	 * BufferedReader, so no file is involved.
	 */
	private static Object storeAndRead(Object object) throws Exception {
		StringBuilder sb = new StringBuilder();
		ObjectStore.writeObject(object, sb);
		return ObjectStore.readObject(new BufferedReader(new StringReader(sb.toString())));
	}

	/**
	 * Everything a user sets on a project, one line per track and device.
	 */
	private static String describe(AudioProject project) {
		StringBuilder sb = new StringBuilder();
		// Identifiers are part of each line, so a load that gives objects new identifiers fails
		// the comparison.
		sb.append(project.getIdentifier()).append(' ').append(project.getName()).append(' ').append(project.getAudioFormat()).append('\n');
		for (AudioTrack track : project.getAudioTracks()) {
			sb.append("track ").append(track.getIdentifier()).append(' ').append(track.getName()).append(' ')
					.append(track.getDescription()).append(" enabled=").append(track.isEnabled()).append('\n');
			SourceAudioDevice source = track.getSourceAudioDevice();
			if (source != null) {
				sb.append(" source ").append(source.getName()).append(' ').append(source.getIdentifier()).append(" maxFrame=").append(source.getMaxFrame());
				// The recorder's takes are reached through BinaryDatasetProvider, so the source
				// device has to implement it for this cast. Each take appears by its toString
				// text.
				for (BinaryDataset file : ((BinaryDatasetProvider) source).getAllBinaryDatasets()) {
					sb.append(' ').append(file);
				}
				sb.append('\n');
			}
			describe(sb, " playback", track.getPlaybackAudioDeviceChain());
			describe(sb, " capture", track.getCaptureAudioDeviceChain());
		}
		describe(sb, "master", project.getMasterAudioDeviceChain());
		return sb.toString();
	}

	private static void describe(StringBuilder sb, String chainName, AudioDeviceChain chain) {
		sb.append(chainName).append(' ').append(chain.getIdentifier()).append('\n');
		// Devices are listed in chain order, so a load that reorders them fails the comparison.
		for (ChainableAudioDevice device : chain.getAudioDevices()) {
			sb.append("  ").append(device.getName()).append(' ').append(device.getIdentifier()).append(" enabled=").append(device.isEnabled())
					.append(" hidden=").append(device.getUserInterfaceContext().isHidden());
			for (AudioDeviceValue value : device.getAudioDeviceValues()) {
				// Values are compared by their text, the form the command line shows.
				sb.append(' ').append(value.getName()).append('=').append(value.getValueAsString());
			}
			sb.append('\n');
		}
	}
}

/**
 * Objects of shapes that no project class has yet, stored by ObjectStore as a project's objects are.
 */
class StoredNode implements Serializable {
	private static final long serialVersionUID = 1L;

	List<Object> items = new ArrayList<Object>();
	Object reference;
	Map<String, Object> values;
	char letter;
	/**
	 * Declared with the concrete ArrayList type, unlike items, so reading has to produce that
	 * exact list class.
	 */
	ArrayList<Object> arrayList;
}
