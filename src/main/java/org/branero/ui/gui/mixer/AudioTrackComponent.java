/*
 * Shows one audio track in the project mixer as either a wide main column (toolbar, source device,
 * capture or playback device chain, name field and recording LED) or a narrow flat-line strip
 * (switch-on, unhide and move buttons plus the track name drawn sideways). Buttons and clicks only
 * change the model (track or project), and the view follows through listeners. updateStatus picks
 * the column from the enabled and hidden flags, updateComponents refreshes move buttons and the
 * number when the project's track list changes, and switchVisibleComponents swaps the device
 * chains by recording selection. init builds every part before any of these update methods runs,
 * because each of them reads the fields it fills.
 */
package org.branero.ui.gui.mixer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JTextField;

import org.branero.io.AudioIOException;
import org.branero.model.AudioProject;
import org.branero.model.AudioProjectAdapter;
import org.branero.model.AudioTrack;
import org.branero.model.AudioTrackAdapter;
import org.branero.model.SourceAudioDevice;
import org.branero.ui.LightEmittingDiode;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;
import org.branero.ui.gui.ImageButtonComponent;
import org.branero.ui.gui.LightEmittingDiodeComponent;

/**
 * GUI component that represents an {@link AudioTrack} and is displayed
 * within a project mixer.
 */
public class AudioTrackComponent extends Box {
    private static final long serialVersionUID = 1L;

    private final AudioTrack audioTrack;
    private final AudioProject audioProject;

    private LightEmittingDiodeComponent recordingLedComponent;

    private Component cloneButton;

    private Component moveLeftButton;
    private Component moveRightButton;
    private Component moveLeftButtonOnFlatLine;
    private Component moveRightButtonOnFlatLine;

    private Component removeButton;
    private Component switchOnButton;
    private Component switchOffButton;
    private Component hideButton;
    private Component unhideButton;
    private Component verticalTrackNameLabel;

    private Container flatLineContainer;
    private Container mainContainer;
    private Component captureDeviceChainComponent;
    private Component playbackDeviceChainComponent;
    private JTextField trackNameField;

    /**
     * Creates a new component for the specified audio track.
     * @param audioProject Project the audio track belongs to
     * @param audioTrack Audio track
     */
    public AudioTrackComponent(AudioProject audioProject, AudioTrack audioTrack) {
        // The horizontal box puts the flat-line strip, the main column and a vertical divider side
        // by side. Only one of the first two is visible at a time.
        super(BoxLayout.X_AXIS);
        this.audioProject = audioProject;
        this.audioTrack = audioTrack;
        init();
    }

    /**
     * The order matters: updateComponents needs the toolbar and flat-line move buttons,
     * switchVisibleComponents needs both device chains and the LED, and the name listener needs
     * trackNameField. So each is created before the call or listener that reads it.
     */
    private void init() {
        setOpaque(false);

        flatLineContainer = Box.createVerticalBox();
        // Starts hidden; the closing updateStatus call sets the real visibility.
        flatLineContainer.setVisible(false);
        switchOnButton = createSwitchOnButton();
        flatLineContainer.add(switchOnButton);
        unhideButton = createUnhideButton();
        flatLineContainer.add(unhideButton);
        moveLeftButtonOnFlatLine = createMoveLeftButton();
        flatLineContainer.add(moveLeftButtonOnFlatLine);
        moveRightButtonOnFlatLine = createMoveRightButton();
        flatLineContainer.add(moveRightButtonOnFlatLine);
        verticalTrackNameLabel = createVerticalTrackNameLabel();
        verticalTrackNameLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking the sideways name only clears the hidden flag. If the track is
                // disabled, updateStatus still keeps the flat line shown.
                audioTrack.setHidden(false);
            }
        });
        flatLineContainer.add(verticalTrackNameLabel);
        add(flatLineContainer);

        mainContainer = Box.createVerticalBox();
        add(mainContainer);
        add(CommonComponentFactory.createVerticalLine());

        mainContainer.add(createToolbar());

        mainContainer.add(new SourceAudioDeviceComponent(audioTrack));

        captureDeviceChainComponent = new AudioDeviceChainComponent(
                audioProject,
                audioTrack.getCaptureAudioDeviceChain(),
                true);
        // Starts hidden; switchVisibleComponents decides which of the two chains shows.
        captureDeviceChainComponent.setVisible(false);
        mainContainer.add(captureDeviceChainComponent);

        playbackDeviceChainComponent = new AudioDeviceChainComponent(
                audioProject,
                audioTrack.getPlaybackAudioDeviceChain(),
                true);
        mainContainer.add(playbackDeviceChainComponent);

        createTrackNameField();

        recordingLedComponent = createRecordingLed();
        mainContainer.add(recordingLedComponent);

        switchVisibleComponents();

        // Adding, removing or moving any track can change this track's position and number. Each
        // of these events therefore recomputes the move buttons and the number.
        audioTrack.getAudioProject().addAudioProjectChangeListener(
                new AudioProjectAdapter() {
                    @Override
                    public void audioTrackAdded(AudioTrack audioTrack) {
                        updateComponents();
                    }

                    @Override
                    public void audioTrackRemoved(AudioTrack audioTrack) {
                        updateComponents();
                    }

                    @Override
                    public void audioTrackMoved(AudioTrack audioTrack) {
                        updateComponents();
                    }});

        // Hidden and enabled changes go through updateStatus. A rename repaints the vertical label
        // and copies the name into the field, unless the field already holds it (typed there), so
        // the caret and blank text stay.
        audioTrack.addAudioTrackChangeListener(new AudioTrackAdapter() {
            @Override
            public void audioTrackHiddenChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
                updateStatus();
            }

            @Override
            public void audioTrackEnabledChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
                updateStatus();
            }

            @Override
            public void audioTrackNameChanged(AudioTrack audioTrack, String oldValue, String newValue) {
                verticalTrackNameLabel.repaint();
                String text = trackNameField.getText();
                // For example, a field holding only spaces and a new name of null leave the field
                // untouched, while a field "Bass" and a new name "Drums" get "Drums" written in.
                if (!(text.trim().isEmpty() ? newValue == null : text.equals(newValue)))
                    trackNameField.setText(audioTrack.getName());
            }

            @Override
            public void audioTrackSourceAudioDeviceChanged(AudioTrack audioTrack, SourceAudioDevice oldValue, SourceAudioDevice newValue) {
                updateComponents();
            }
        });

        // The listeners only react to later changes, so the current position, number, enabled and
        // hidden state are applied once here.
        updateComponents();
        updateStatus();
    }

    private Component createToolbar() {
        Container toolbarBox = Box.createHorizontalBox();
        // The leading glue pushes the toolbar buttons to the right edge of the column.
        toolbarBox.add(Box.createHorizontalGlue());
        cloneButton = createCloneButton();
        toolbarBox.add(cloneButton);
        moveLeftButton = createMoveLeftButton();
        toolbarBox.add(moveLeftButton);
        moveRightButton = createMoveRightButton();
        toolbarBox.add(moveRightButton);
        hideButton = createHideButton();
        toolbarBox.add(hideButton);
        switchOffButton = createSwitchOffButton();
        toolbarBox.add(switchOffButton);
        removeButton = createRemoveButton();
        toolbarBox.add(removeButton);
        return toolbarBox;
    }

    private void updateComponents() {
        updateMoveLeftRightButtons();
        updateNumber();
    }

    /**
     * With the track enabled and not hidden, the main column shows. With it enabled and hidden,
     * the flat line shows with the unhide button. With it disabled, the flat line shows with the
     * switch-on button instead of unhide, whatever the hidden flag.
     */
    private void updateStatus() {
        if (audioTrack.isEnabled()) {
            switchOnButton.setVisible(false);
            unhideButton.setVisible(true);
            if (audioTrack.isHidden()) {
                mainContainer.setVisible(false);
                flatLineContainer.setVisible(true);
            } else {
                mainContainer.setVisible(true);
                flatLineContainer.setVisible(false);
            }
        } else {
            switchOnButton.setVisible(true);
            mainContainer.setVisible(false);
            flatLineContainer.setVisible(true);
            unhideButton.setVisible(false);
        }
    }

    private Component createVerticalTrackNameLabel() {
        // The name is drawn rotated a quarter turn so it reads downward inside the narrow
        // flat-line strip. The label is therefore sized with the string's width and height
        // swapped.
        return new Component() {
            private static final long serialVersionUID = 1L;
            private final static double piHalf = Math.PI / 2;
            private final static int distance = 2;
            @Override
            public void paint(Graphics g) {
                Graphics2D g2 = (Graphics2D)g;
                // After the rotation, x runs down the component and negative y runs to the right.
                // Drawing at (distance, -distance) starts the text distance pixels below the top,
                // with its baseline distance pixels in from the left edge.
                g2.rotate(piHalf);
                g2.setColor(getForeground());
                String trackName = audioTrack.getName();
                if(trackName != null)
                    g2.drawString(trackName, distance, -distance);
            }
            @Override
            public Dimension getPreferredSize() {
                Graphics2D g2 = (Graphics2D)getGraphics();
                String trackName = audioTrack.getName();
                if(trackName == null)
                    return new Dimension(0, 0);
                Rectangle2D stringBounds = g2.getFontMetrics().getStringBounds(trackName, g2);
                // Swapped axes: a name whose bounds are 40 by 12 gives a preferred size of 14 wide
                // by 42 high.
                return new Dimension((int) stringBounds.getHeight() + distance,
                        (int) stringBounds.getWidth() + distance);
            }
            @Override
            public Dimension getMaximumSize() {
                // The width stays at the preferred value and the height is unbounded, so the box
                // layout can stretch the label down the strip but never widen it.
                return new Dimension(getPreferredSize().width, Integer.MAX_VALUE);
            }
        };
    }

    private Component createSwitchOnButton() {
        ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/mixer/switchon-item.png");
        ret.setToolTipText("Switches this audio track on.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        ret.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The click only sets the model flag; updateStatus then changes the view through
                // the track listener.
                audioTrack.setEnabled(true);
            }
        });
        return ret;
    }

    private ImageButtonComponent createSwitchOffButton() {
        ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/mixer/switchoff-item.png");
        ret.setToolTipText("Switches this audio track off.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        ret.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                audioTrack.setEnabled(false);
            }
        });
        return ret;
    }

    private ImageButtonComponent createHideButton() {
        ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/mixer/pipe-item.png");
        ret.setToolTipText("Hides this audio track.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        ret.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                audioTrack.setHidden(true);
            }
        });
        return ret;
    }

    private ImageButtonComponent createUnhideButton() {
        ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/mixer/duct-item.png");
        ret.setToolTipText("Unhides this audio track.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        ret.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                audioTrack.setHidden(false);
            }
        });
        return ret;
    }

    private ImageButtonComponent createRemoveButton() {
        ImageButtonComponent removeButton = new ImageButtonComponent("org/branero/ui/gui/mixer/x-item.png");
        removeButton.setToolTipText("Closes and removes this audio track.");
        removeButton.setReleasedBorder(BorderFactory.createEmptyBorder());
        removeButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Deletion goes through removeTrack, which asks for confirmation first.
                removeTrack();
            }
        });
        return removeButton;
    }

    private ImageButtonComponent createCloneButton() {
        ImageButtonComponent cloneButton = new ImageButtonComponent("org/branero/ui/gui/mixer/sheep-item.png");
        cloneButton.setToolTipText("Clones this audio track with all of it's audio devices.");
        cloneButton.setReleasedBorder(BorderFactory.createEmptyBorder());
        cloneButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                try {
                    // The track is passed to the project's addNewAudioTrack, matching the clone
                    // tooltip. A reflection failure from that call is shown to the user in a
                    // dialog instead of being thrown.
                    audioTrack.getAudioProject().addNewAudioTrack(audioTrack);
                } catch (InstantiationException e) {
                    Dialog.message(AudioTrackComponent.this, "Error While Cloning Audio Track", e);
                } catch (IllegalAccessException e) {
                    Dialog.message(AudioTrackComponent.this, "Error While Cloning Audio Track", e);
                }
            }
        });
        return cloneButton;
    }

    private ImageButtonComponent createMoveLeftButton() {
        ImageButtonComponent moveLeftButton = new ImageButtonComponent("org/branero/ui/gui/mixer/triangleleft-item.png");
        moveLeftButton.setToolTipText("Moves this audio track to the left.");
        moveLeftButton.setReleasedBorder(BorderFactory.createEmptyBorder());
        moveLeftButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Only the project's order changes here. The project listener's audioTrackMoved
                // callback then updates the buttons and the number.
                audioTrack.getAudioProject().decrementAudioTrackPositionIndex(audioTrack);
            }
        });
        return moveLeftButton;
    }

    private ImageButtonComponent createMoveRightButton() {
        ImageButtonComponent moveRightButton = new ImageButtonComponent("org/branero/ui/gui/mixer/triangleright-item.png");
        moveRightButton.setToolTipText("Moves this audio track to the right.");
        moveRightButton.setReleasedBorder(BorderFactory.createEmptyBorder());
        moveRightButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                audioTrack.getAudioProject().incrementAudioTrackPositionIndex(audioTrack);
            }
        });
        return moveRightButton;
    }

    /**
     * The project's tracks are copied into a list to find this track's index, since a Collection
     * has no index lookup. For example, with three tracks this one at index 0 hides both left
     * buttons and shows both right ones. A single track hides all four buttons, because index 0 is
     * also the last index.
     */
    private void updateMoveLeftRightButtons() {
        Collection<AudioTrack> audioTracks = audioTrack.getAudioProject().getAudioTracks();
        List<AudioTrack> list = new ArrayList<AudioTrack>(audioTracks);
        int lastTrackIndex = audioTracks.size() - 1;
        int index = list.indexOf(audioTrack);
        moveLeftButton.setVisible(index != 0);
        moveLeftButtonOnFlatLine.setVisible(index != 0);
        moveRightButton.setVisible(index != lastTrackIndex);
        moveRightButtonOnFlatLine.setVisible(index != lastTrackIndex);
    }

    /**
     * The field stays unfocusable until clicked, so it reads like a label. A click makes it
     * focusable and takes the focus, and Enter makes it unfocusable again.
     */
    private void createTrackNameField() {
        trackNameField = new JTextField(audioTrack.getName());
        trackNameField.setToolTipText("Name of this track.");
        trackNameField.setAlignmentX(JTextField.CENTER_ALIGNMENT);
        trackNameField.setHorizontalAlignment(JTextField.CENTER);
        // Height stays at the preferred value while the width is unbounded, so the column
        // stretches the field sideways only.
        Dimension dim = new Dimension(trackNameField.getPreferredSize());
        dim.width = Integer.MAX_VALUE;
        trackNameField.setMaximumSize(dim);
        trackNameField.setBorder(null);
        trackNameField.setOpaque(false);
        trackNameField.setFocusable(false);
        mainContainer.add(trackNameField);
        trackNameField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    trackNameField.setFocusable(false);
                }
                // Every key release writes the whole text to the track, and blank text is stored
                // as null. Typing "  " sets the name to null, and the name listener then leaves
                // the spaces in the field.
                String text = trackNameField.getText();
                if(text.trim().isEmpty())
                    text = null;
                audioTrack.setName(text);
            }
        });
        trackNameField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                trackNameField.setFocusable(true);
                trackNameField.grabFocus();
            }
        });
    }

    private LightEmittingDiodeComponent createRecordingLed() {
        final LightEmittingDiodeComponent recordingLedComponent = new LightEmittingDiodeComponent(0x44, 10);
        recordingLedComponent.setToolTipText("Selects this track for recording (type the number on your keyboard to select or unselect).");
        recordingLedComponent.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                try {
                    audioTrack.toggleSelectForRecording();
                } catch (IOException e) {
                    Dialog.message(this, "Select For Recording: IO Error", e);
                } catch (AudioIOException e) {
                    Dialog.message(this, "Select For Recording: Audio Mixer Error", e);
                }
            }});
        // On a change in recording selection, the device chains and the LED are switched. On a
        // change of source device, the LED is recoloured: a missing or non-recordable source gets
        // the light background colour and is turned off, and a recordable one gets red. The
        // source-device handler reads the component's own track and ignores its arguments.
        AudioTrackAdapter listener = new AudioTrackAdapter() {
            @Override
            public void audioTrackSelectedForRecordingChanged(AudioTrack audioTrack, boolean oldValue, boolean newValue) {
                switchVisibleComponents();
            }

            @Override
            public void audioTrackSourceAudioDeviceChanged(AudioTrack audioTrack, SourceAudioDevice oldValue, SourceAudioDevice newValue) {
                SourceAudioDevice sourceAudioDevice = AudioTrackComponent.this.audioTrack.getSourceAudioDevice();
                if(sourceAudioDevice == null || !sourceAudioDevice.isRecordable()) {
                    recordingLedComponent.getLightEmittingDiode().setLedBaseColor(GuiSettings.getInstance().getLightBackgroundColor());
                    recordingLedComponent.setLedEnabled(false);
                }
                else {
                    recordingLedComponent.getLightEmittingDiode().setLedBaseColor(LightEmittingDiode.RED);
                }
            }
        };
        audioTrack.addAudioTrackChangeListener(listener);
        // Because the handler ignores its arguments, calling it with nulls sets the LED colour for
        // the current source device at creation time.
        listener.audioTrackSourceAudioDeviceChanged(null, null, null);
        return recordingLedComponent;
    }

    /**
     * Exactly one device chain is visible: the capture chain while the track is selected for
     * recording, and the playback chain otherwise. The LED is lit in the same case.
     */
    private void switchVisibleComponents() {
        boolean captureVisible = audioTrack.isSelectedForRecording();
        recordingLedComponent.setLedEnabled(captureVisible);
        playbackDeviceChainComponent.setVisible(!captureVisible);
        captureDeviceChainComponent.setVisible(captureVisible);
    }

    private void removeTrack() {
        // The track is removed from the project only when okCancel returns true.
        if(Dialog.okCancel(this, "Delete Track",
                            "You are requesting to delete track '" + audioTrack.getName() + "' from the project. " +
                            "This implies, that all audio data that is associated with the track, will also be deleted!"))
            audioTrack.getAudioProject().removeAudioTrack(audioTrack);
    }

    private void updateNumber() {
        // The LED's label carries the track number and is re-read on each track list change, since
        // adding, removing or moving tracks can renumber this one.
        recordingLedComponent.setText(String.valueOf(audioTrack.getNumber()));
        recordingLedComponent.repaint();
    }

}
