package org.branero.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Lists the audio devices a user can choose. The fully qualified class names are read, one a
 * line, from the resource audio-devices.txt beside this class.
 */
public class AudioDeviceRegistry {

	private static final String AUDIO_DEVICES_RESOURCE = "audio-devices.txt";

	private static AudioDeviceRegistry instance;

	private final Collection<Class<? extends AudioDevice>> audioDeviceClasses = new ArrayList<Class<? extends AudioDevice>>();
	private final Collection<Class<SourceAudioDevice>> sourceAudioDeviceClasses = new ArrayList<Class<SourceAudioDevice>>();
	private final Collection<Class<ChainableAudioDevice>> chainableAudioDeviceClasses = new ArrayList<Class<ChainableAudioDevice>>();

	/**
	 * The device list is read on the first call.
	 */
	public static synchronized AudioDeviceRegistry getInstance() throws AudioDeviceRegistryException, IOException, ClassNotFoundException {
		if (instance == null) {
			AudioDeviceRegistry registry = new AudioDeviceRegistry();
			registry.readAudioDeviceClasses();
			instance = registry;
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	private void readAudioDeviceClasses() throws AudioDeviceRegistryException, IOException, ClassNotFoundException {
		InputStream inputStream = AudioDeviceRegistry.class.getResourceAsStream(AUDIO_DEVICES_RESOURCE);
		if (inputStream == null) {
			throw new IOException("The list of audio devices '" + AUDIO_DEVICES_RESOURCE + "' is missing.");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				String className = line.trim();
				if (className.isEmpty()) {
					continue;
				}
				Class<?> clas = Class.forName(className);
				if (SourceAudioDevice.class.isAssignableFrom(clas)) {
					sourceAudioDeviceClasses.add((Class<SourceAudioDevice>) clas);
				} else if (ChainableAudioDevice.class.isAssignableFrom(clas)) {
					chainableAudioDeviceClasses.add((Class<ChainableAudioDevice>) clas);
				} else {
					throw new AudioDeviceRegistryException("The class '" + className + "' is neither a " + SourceAudioDevice.class.getSimpleName() + " nor a " + ChainableAudioDevice.class.getSimpleName() + ".");
				}
				audioDeviceClasses.add(clas.asSubclass(AudioDevice.class));
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * @return All listed device classes in the order of the list.
	 */
	public Collection<Class<? extends AudioDevice>> getAudioDeviceClasses() {
		return Collections.unmodifiableCollection(audioDeviceClasses);
	}

	public Collection<Class<SourceAudioDevice>> getSourceAudioDeviceClasses() {
		return Collections.unmodifiableCollection(sourceAudioDeviceClasses);
	}

	public Collection<Class<ChainableAudioDevice>> getChainableAudioDeviceClasses() {
		return Collections.unmodifiableCollection(chainableAudioDeviceClasses);
	}

	/**
	 * No factories are registered, so this is empty.
	 */
	public Collection<AudioDeviceFactory> getChainableAudioDeviceFactories() {
		return Collections.emptyList();
	}

	/**
	 * @return The source device class whose instances have the given name, or null.
	 */
	public Class<SourceAudioDevice> getSourceAudioDeviceClassByName(String name) throws InstantiationException, IllegalAccessException {
		return findAudioDeviceClassByName(sourceAudioDeviceClasses, name);
	}

	/**
	 * @return The chainable device class whose instances have the given name, or null.
	 */
	public Class<ChainableAudioDevice> getChainableAudioDeviceClassByName(String name) throws InstantiationException, IllegalAccessException {
		return findAudioDeviceClassByName(chainableAudioDeviceClasses, name);
	}

	/**
	 * Device names are constants of the device classes, so a new instance tells the name.
	 */
	@SuppressWarnings("deprecation")
	private static <D extends AudioDevice> Class<D> findAudioDeviceClassByName(Collection<Class<D>> classes, String name) throws InstantiationException, IllegalAccessException {
		for (Class<D> clas : classes) {
			if (clas.newInstance().getName().equals(name)) {
				return clas;
			}
		}
		return null;
	}
}
