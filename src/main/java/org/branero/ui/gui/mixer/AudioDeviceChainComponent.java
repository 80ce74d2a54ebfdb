/*
 * Shows a device chain as a vertical list of per-device components below a toolbar that holds an
 * add button. Every add, remove or move reported by the chain listener rebuilds the list from the
 * chain. Components are cached per device, so their button listeners are attached once and reused
 * across rebuilds. The reversed flag flips the displayed order and swaps which position method the
 * up and down buttons call.
 */
package org.branero.ui.gui.mixer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;

import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceChain;
import org.branero.model.AudioDeviceChainListener;
import org.branero.model.AudioProject;
import org.branero.model.ChainableAudioDevice;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.ImageButtonComponent;

/**
 * Displays an {@link AudioDeviceChain}.
 * Provides buttons for adding, removing and reordering of {@link ChainableAudioDevice}s.
 */
public class AudioDeviceChainComponent extends Box
{
    private static final long serialVersionUID = 1L;
    private final AudioDeviceChain audioDeviceChain;
    private final AudioProject audioProject;
    /**
     * When true, the list shows the chain's reversed order, and the up and down buttons swap their
     * position methods.
     */
    private final boolean reversed;
    private JComponent audioDevicesComponent;
    /**
     * Holds the reusable component for each device currently in the chain. It is pruned at the end
     * of every rebuild.
     */
    private Map<AudioDevice, ChainableAudioDeviceComponent> componentMap = new LinkedHashMap<AudioDevice, ChainableAudioDeviceComponent>();

    /**
     * The fields must be assigned before init runs, because init reads the chain and the reversed
     * flag.
     */
    public AudioDeviceChainComponent(AudioProject audioProject, AudioDeviceChain audioDeviceChain, boolean reversed) {
        super(BoxLayout.Y_AXIS);
        this.audioProject = audioProject;
        this.audioDeviceChain = audioDeviceChain;
        this.reversed = reversed;
        init();
    }

    private void init() {
        setOpaque(false);

        Box chainDeviceToolbarBox = Box.createHorizontalBox();

        // add glue so the button aligns to the right side
        chainDeviceToolbarBox.add(Box.createHorizontalGlue());
        createAddDeviceButton(chainDeviceToolbarBox);
        add(chainDeviceToolbarBox);

        // add glue so the AudioDeviceChainBox aligns to the bottom
        add(Box.createVerticalGlue());

        audioDevicesComponent = Box.createVerticalBox();
        add(audioDevicesComponent);

        // Every chain change triggers the same full rebuild rather than an incremental update.
        audioDeviceChain.addAudioDeviceChainListener(new AudioDeviceChainListener()
        {
            @Override
            public void audioDeviceRemoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
                updateAudioDeviceComponents();
            }

            @Override
            public void audioDeviceMoved(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain, boolean increment) {
                updateAudioDeviceComponents();
            }

            @Override
            public void audioDeviceAdded(AudioDevice audioDevice, AudioDeviceChain audioDeviceChain) {
                updateAudioDeviceComponents();
            }
        });

        // Populates the list from the chain's state at construction time.
        updateAudioDeviceComponents();
    }

    private void createAddDeviceButton(Box toolbarBox) {
        ImageButtonComponent addControlButton = new ImageButtonComponent("org/branero/ui/gui/mixer/device-item.png");
        addControlButton.setToolTipText("Adds an audio device to this audio track.");
        addControlButton.setReleasedBorder(BorderFactory.createEmptyBorder());
        addControlButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event) {
                addAudioDevice();
            }
        });
        toolbarBox.add(addControlButton);
    }

    private void addAudioDevice() {
        // A null result means no device was chosen, so the chain stays unchanged.
        ChainableAudioDevice selectedAudioDevice = ChooseAudioDeviceDialog.selectChainableAudioDevice(this);
        if (selectedAudioDevice != null)
            audioDeviceChain.addAudioDevice(selectedAudioDevice);
    }

    private void removeAudioDevice(ChainableAudioDevice audioDevice) {
        // A device is removed only when the user confirms. The chain listener then rebuilds the
        // list.
        if (Dialog.okCancel(this, "Removing Audio Device", "The " + AudioDevice.class.getSimpleName() + " '" + audioDevice.getName() + "' will be removed."))
            audioDeviceChain.removeAudioDevice(audioDevice);
    }

    private void updateAudioDeviceComponents() {
        // The components are cleared and re-added in the chain's current order. Cached components
        // keep their listeners.
        audioDevicesComponent.removeAll();
        audioDevicesComponent.revalidate();

        Collection<ChainableAudioDevice> audioDevices = reversed ? audioDeviceChain.getReversedAudioDevices() : audioDeviceChain.getAudioDevices();
        // This is -1 for an empty chain, in which case the loop does not run.
        final int lastElementIndex = audioDevices.size() - 1;
        int index = 0;

        for (final ChainableAudioDevice audioDevice : audioDevices) {
            ChainableAudioDeviceComponent component = componentMap.get(audioDevice);
            if (component == null) {
                component = new ChainableAudioDeviceComponent(audioProject, audioDevice);
                // These listeners are attached only when a component is created. The final loop
                // variable ties each one to its own device.
                component.getRemoveButton().addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        removeAudioDevice(audioDevice);
                    }
                });
                component.getMoveUpButton().addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // In a reversed view, moving up on screen calls increment instead of
                        // decrement, so the visual direction still matches the display order.
                        if (reversed)
                            audioDeviceChain.incrementAudioDevicePositionIndex(audioDevice);
                        else
                            audioDeviceChain.decrementAudioDevicePositionIndex(audioDevice);
                    }
                });
                component.getMoveDownButton().addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (reversed)
                            audioDeviceChain.decrementAudioDevicePositionIndex(audioDevice);
                        else
                            audioDeviceChain.incrementAudioDevicePositionIndex(audioDevice);
                    }
                });
                componentMap.put(audioDevice, component);
            }
            // The first entry hides its up button and the last hides its down button. With three
            // devices, index 0 has no up button, index 2 has no down button, and a single device
            // shows neither.
            component.getMoveUpButton().setVisible(index != 0);
            component.getMoveDownButton().setVisible(index != lastElementIndex);
            audioDevicesComponent.add(component);
            audioDevicesComponent.revalidate();
            ++index;
        }

        // Devices that are no longer in the chain lose their cached component, so re-adding such a
        // device builds a fresh one.
        Set<AudioDevice> obsoleteAudioDevices = new LinkedHashSet<AudioDevice>(componentMap.keySet());
        obsoleteAudioDevices.removeAll(audioDevices);
        for (AudioDevice audioDevice : obsoleteAudioDevices)
            componentMap.remove(audioDevice);
    }
}
