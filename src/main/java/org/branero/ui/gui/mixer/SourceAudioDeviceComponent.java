/*
 * Vertical panel for one track's source audio device. It shows the component supplied by the
 * device's UserInterfaceContext beside a small toolbar with a hide button and a select-device
 * button. Collapsing it swaps the main row for a header showing the device name, and the hidden
 * flag is stored in the device's UserInterfaceContext and read back when the panel is built. A
 * track listener rebuilds the device area when the source device changes, and hides the select
 * button while the track is selected for recording. Choosing a new device asks for confirmation
 * when it would replace an existing one.
 */
package org.branero.ui.gui.mixer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

import org.branero.model.AudioDevice;
import org.branero.model.AudioTrack;
import org.branero.model.AudioTrackAdapter;
import org.branero.model.SourceAudioDevice;
import org.branero.model.UserInterfaceContext;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.ImageButtonComponent;

public class SourceAudioDeviceComponent extends Box
{
    private static final long serialVersionUID = 1L;

    private final AudioTrack audioTrack;
    /**
     * Copy of the track's current source device, possibly null; the track listener refreshes it.
     */
    private SourceAudioDevice audioDevice;

    private JLabel label;
    private Box headLineBox;
    private Box mainBox;
    private Box audioDeviceComponentBox;
    private ImageButtonComponent selectDeviceButton;

    public SourceAudioDeviceComponent(AudioTrack audioTrack)
    {
        super(BoxLayout.Y_AXIS);

        this.audioTrack = audioTrack;

        this.audioDevice = audioTrack.getSourceAudioDevice();

        init();
    }

    private void init()
    {
        // The label text is null when the track has no source device.
        this.label = new JLabel(createLabelText());
        label.setAlignmentX(Box.CENTER_ALIGNMENT);

        this.headLineBox = Box.createHorizontalBox();
        headLineBox.add(label);
        headLineBox.add(Box.createHorizontalGlue());
        // Clicking the header toggles the main row; since the header is shown only while the main
        // row is hidden, a click normally unhides it.
        headLineBox.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (mainBox.isVisible())
                {
                    hideControl();
                }
                else
                {
                    unhideControl();
                }
            }
        });
        // Starts hidden; updateHiddenStatus at the end of init decides the real state.
        headLineBox.setVisible(false);

        add(headLineBox);

        this.mainBox = Box.createHorizontalBox();
        mainBox.add(Box.createHorizontalGlue());

        this.audioDeviceComponentBox = Box.createVerticalBox();
        audioDeviceComponentBox.setAlignmentY(Box.TOP_ALIGNMENT);
        // Needs the label built above, because it resets the label text.
        updateDeviceComponentBox();

        mainBox.add(audioDeviceComponentBox);

        mainBox.add(Box.createHorizontalGlue());

        // createToolbarBox creates selectDeviceButton. That must happen before the track listener
        // below is registered, since the listener calls updateSelectDeviceButtonStatus.
        mainBox.add(createToolbarBox());

        add(mainBox);
        add(CommonComponentFactory.createHorizontalLine());

        audioTrack.addAudioTrackChangeListener(new AudioTrackAdapter()
        {
            @Override
            public void audioTrackSelectedForRecordingChanged(AudioTrack audioTrack, boolean oldValue, boolean selectedForRecording)
            {
                updateSelectDeviceButtonStatus();
            }

            @Override
            public void audioTrackSourceAudioDeviceChanged(AudioTrack audioTrack, SourceAudioDevice oldValue, SourceAudioDevice newDevice)
            {
                // The device is read back from the track and the device area is rebuilt for it.
                audioDevice = audioTrack.getSourceAudioDevice();

                updateDeviceComponentBox();
            }
        });

        // A device that was hidden earlier starts collapsed to its header.
        updateHiddenStatus();
    }

    private void updateHiddenStatus()
    {
        // Without a device, the main row is always shown and the header hidden.
        if (audioDevice != null && audioDevice.getUserInterfaceContext().isHidden())
        {
            mainBox.setVisible(false);
            headLineBox.setVisible(true);
        }
        else
        {
            mainBox.setVisible(true);
            headLineBox.setVisible(false);
        }
    }

    private String createLabelText()
    {
        if (audioDevice != null)
        {
            return audioDevice.getName();
        }
        else
        {
            return null;
        }
    }

    /**
     * The unchecked cast lets getComponent accept the device typed as AudioDevice.
     */
    @SuppressWarnings("unchecked")
    private void updateDeviceComponentBox()
    {
        // Clearing first keeps at most one device component in the box; with no device the box
        // stays empty.
        audioDeviceComponentBox.removeAll();

        if (audioDevice != null)
        {
            UserInterfaceContext<AudioDevice> userInterfaceContext = (UserInterfaceContext<AudioDevice>) audioDevice.getUserInterfaceContext();

            audioDeviceComponentBox.add(userInterfaceContext.getComponent(audioDevice));

            revalidate();
        }

        label.setText(createLabelText());
    }

    private Box createToolbarBox()
    {
        Box toolbarBox = Box.createVerticalBox();
        toolbarBox.setAlignmentY(Box.TOP_ALIGNMENT);

        toolbarBox.add(createHideButton());

        this.selectDeviceButton = createSelectDeviceButton();
        updateSelectDeviceButtonStatus();

        toolbarBox.add(selectDeviceButton);

        return toolbarBox;
    }

    private void updateSelectDeviceButtonStatus()
    {
        // The source device cannot be changed while the track is selected for recording.
        selectDeviceButton.setVisible(!audioTrack.isSelectedForRecording());
    }

    private ImageButtonComponent createHideButton()
    {
        ImageButtonComponent button = new ImageButtonComponent("org/branero/ui/gui/mixer/minus-item.png");

        button.setToolTipText("Hides this audio device.");

        button.setReleasedBorder(BorderFactory.createEmptyBorder());

        button.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                hideControl();
            }
        });

        return button;
    }

    private ImageButtonComponent createSelectDeviceButton()
    {
        ImageButtonComponent button = new ImageButtonComponent("org/branero/ui/gui/mixer/source-device-item.png");

        button.setToolTipText("Selects the source device for this audio track.");

        button.setReleasedBorder(BorderFactory.createEmptyBorder());

        button.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                selectDevice();
            }
        });

        return button;
    }

    private void hideControl()
    {
        // Does nothing when there is no device, because the hidden flag is stored on the device's
        // context.
        if (audioDevice != null)
        {
            mainBox.setVisible(false);
            headLineBox.setVisible(true);

            audioDevice.getUserInterfaceContext().setHidden(true);
        }
    }

    private void unhideControl()
    {
        if (audioDevice != null)
        {
            mainBox.setVisible(true);
            headLineBox.setVisible(false);

            audioDevice.getUserInterfaceContext().setHidden(false);
        }
    }

    private void selectDevice()
    {
        // A null result means the chooser selected nothing, and the track is left unchanged.
        SourceAudioDevice selectedSourceAudioDevice = ChooseAudioDeviceDialog.selectSourceAudioDevice(this);

        if (selectedSourceAudioDevice != null)
        {
            if (audioDevice != null)
            {
                // "Same type" means the exact same runtime class. Either way the user must confirm
                // before the current device and its settings are replaced; cancelling returns
                // without any change.
                if (selectedSourceAudioDevice.getClass().equals(audioDevice.getClass()))
                {
                    if (!Dialog.okCancel(this, "Overriding Source Device With Same Device Type",
                            "You have selected the device '" + selectedSourceAudioDevice.getName() + "', but this type is already the source device for this track. " +
                            "I will override the currently set device with the same device type. " +
                            "All device settings and any associated files will be lost."))
                    {
                        return;
                    }
                }
                else
                {
                    if (!Dialog.okCancel(this, "Overriding Source Device",
                            "You have selected the device '" + selectedSourceAudioDevice.getName() + "'. " +
                            "I will override the currently set device '" + audioDevice.getClass().getSimpleName() + "'. " +
                            "All device settings and any associated files will be lost."))
                    {
                        return;
                    }
                }
            }

            // The track listener registered in init rebuilds the device area when the track
            // reports this change.
            audioTrack.setSourceAudioDevice(selectedSourceAudioDevice);
        }
    }

}
