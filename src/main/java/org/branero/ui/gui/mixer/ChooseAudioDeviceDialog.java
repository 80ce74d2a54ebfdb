/*
 * Shows a list of registered audio device types and creates an instance of the one the user picks.
 * Both public selectors build ListEntry rows and pass them to selectAndCreateInstance. The
 * chainable selector lists the registry's classes first, then one row for each non-source
 * identifier of each registered AudioDeviceFactory; the source selector lists classes only. Inside
 * both selectors any exception is printed, reported through Dialog.message and turned into a null
 * result, so callers get null on cancel, on an empty selection or on failure.
 */
package org.branero.ui.gui.mixer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceFactory;
import org.branero.model.AudioDeviceFactory.AudioDeviceIdentifier;
import org.branero.model.AudioDeviceRegistry;
import org.branero.model.ChainableAudioDevice;
import org.branero.model.SourceAudioDevice;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;

/**
 * Entries mark their kind through deviceCreator: a Class is created with its no-arg
 * constructor, and an AudioDeviceFactory is given the AudioDeviceIdentifier stored in
 * deviceIdentifier.
 */
public class ChooseAudioDeviceDialog {

    /**
     * Factory rows keep the AudioDeviceIdentifier itself, so the factory can later create exactly
     * that device.
     */
    public static ChainableAudioDevice selectChainableAudioDevice(Object caller) {
        try {
            AudioDeviceRegistry registry = AudioDeviceRegistry.getInstance();
            Collection<Class<ChainableAudioDevice>> chainableAudioDeviceClasses = registry.getChainableAudioDeviceClasses();
            Vector<ListEntry> entries = createEntries(caller, chainableAudioDeviceClasses);

            Collection<AudioDeviceFactory> chainableAudioDeviceFactories = registry.getChainableAudioDeviceFactories();
            for (Iterator<AudioDeviceFactory> it = chainableAudioDeviceFactories.iterator(); it.hasNext();) {
                AudioDeviceFactory chainableAudioDeviceFactory = it.next();
                Collection<AudioDeviceIdentifier> audioDeviceIdentifiers = chainableAudioDeviceFactory.getAudioDeviceIdentifiers();
                for (Iterator<AudioDeviceIdentifier> it2 = audioDeviceIdentifiers.iterator(); it2.hasNext();) {
                    AudioDeviceIdentifier identifier = it2.next();
                    // Skips source identifiers, so this list offers only chainable devices.
                    if (!identifier.isSourceAudioDevice()) {
                        ListEntry entry = new ListEntry();
                        entry.deviceIdentifier = identifier;
                        entry.label = identifier.getName();
                        entry.deviceCreator = chainableAudioDeviceFactory;
                        entries.add(entry);
                    }
                }
            }

            return selectAndCreateInstance(caller, entries);
        } catch (Exception e) {
            e.printStackTrace();
            Dialog.message(caller, "Error while loading audio devices", e);
            return null;
        }
    }

    public static SourceAudioDevice selectSourceAudioDevice(Object caller) {
        try {
            Collection<Class<SourceAudioDevice>> sourceAudioDeviceClasses = AudioDeviceRegistry.getInstance().getSourceAudioDeviceClasses();
            Vector<ListEntry> entries = createEntries(caller, sourceAudioDeviceClasses);
            // The cast fixes E of the generic helper to SourceAudioDevice.
            return (SourceAudioDevice)selectAndCreateInstance(caller, entries);
        } catch (Exception e) {
            e.printStackTrace();
            Dialog.message(caller, "Error while loading audio devices", e);
            return null;
        }
    }

    /**
     * Creates one throwaway instance per class just to read its name, which serves as both label
     * and identifier. The class branch of selectAndCreateInstance never reads that identifier.
     */
    public static <E extends AudioDevice> Vector<ListEntry> createEntries(Object caller, Collection<Class<E>> classes) {
        Vector<ListEntry> ret = new Vector<ListEntry>();
        for (Iterator<Class<E>> it = classes.iterator(); it.hasNext();) {
            Class<E> klass = it.next();
            ListEntry entry = new ListEntry();
            String name = createInstance(caller, klass).getName();
            entry.deviceIdentifier = name;
            entry.label = name;
            entry.deviceCreator = klass;
            ret.add(entry);
        }
        return ret;
    }

    /**
     * Returns null when the dialog is not confirmed or no row is selected. E is unchecked, so the
     * caller decides the type it expects.
     */
    public static <E extends AudioDevice> E selectAndCreateInstance(Object caller, Vector<ListEntry> entries) {
        final JButton addButton = new JButton("Select Audio Device");
        final JList<ListEntry> list = new JList<ListEntry>();
        list.setListData(entries);
        final JScrollPane scroll = CommonComponentFactory.createScrollPane(list);
        if (Dialog.isButtonPressed(caller, "Choose Audio Device", scroll, addButton)) {
            ListEntry entry = list.getSelectedValue();
            // nothing selected
            if (entry == null) {
                return null;
            }
            // Picks the creation path from the type of deviceCreator, as the class comment
            // describes.
            if (entry.deviceCreator instanceof AudioDeviceFactory) {
                AudioDeviceFactory factory = (AudioDeviceFactory)entry.deviceCreator;
                E ret = (E) factory.createAudioDevice((AudioDeviceIdentifier)entry.deviceIdentifier);
                return ret;
            } else {
                Class<E> klass = (Class<E>)entry.deviceCreator;
                return createInstance(caller, klass);
            }
        }
        return null;
    }

    /**
     * Uses the no-arg constructor through Class.newInstance. It returns null for a null class and,
     * after showing a message, for instantiation or access failures; exceptions thrown by the
     * constructor itself are not caught here.
     */
    private static <E> E createInstance(Object caller, Class<E> klass) {
        if (klass == null) {
            return null;
        }
        try {
            return klass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            Dialog.message(caller, "Instantiate Audio Device", e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Dialog.message(caller, "Access Audio Device", e);
        }
        return null;
    }
}
