/*
 * Builds one row of the mixer's device chain as a vertical Box. The row holds a collapsed headline
 * with the device name and a switch-on button, an expanded row with the device's own editor and a
 * toolbar column, and a separator line. Which row shows is decided only in updateStatus, from the
 * device's enabled flag and the hidden flag of its UserInterfaceContext. Buttons never toggle
 * visibility themselves: they change those model flags, and the listeners registered in init call
 * updateStatus back. The monitor button routes the project's PerformanceManager to this device and
 * marks itself with an orange border while the device stays monitored.
 */
package org.branero.ui.gui.mixer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.branero.model.AudioDevice;
import org.branero.model.AudioProject;
import org.branero.model.ChainableAudioDevice;
import org.branero.model.ChainableAudioDeviceListener;
import org.branero.model.Monitorable;
import org.branero.model.PerformanceManager;
import org.branero.model.PerformanceMonitorListener;
import org.branero.model.UserInterfaceContext;
import org.branero.model.UserInterfaceContextListener;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.ImageButtonComponent;

public class ChainableAudioDeviceComponent extends Box {

    private static final long serialVersionUID = 1;

    private final ChainableAudioDevice audioDevice;
    private final AudioProject audioProject;
    /**
     * The remove and move buttons get no mouse listener in this class; they are only handed out
     * through the getters at the end.
     */
    private Component removeButton;
    private Component hideButton;
    private Component switchOnButton;
    private Component switchOffButton;
    private Component moveUpButton;
    private Component moveDownButton;
    private Component monitorButton;
    /**
     * In every branch of updateStatus exactly one of headLineBox and mainContainer is visible.
     */
    private Component headLineBox;
    private Container mainContainer;

    /**
     * The Y axis stacks headline, main row and separator top to bottom; both fields must be set
     * before init, because every builder reads audioDevice.
     */
    public ChainableAudioDeviceComponent(AudioProject audioProject, ChainableAudioDevice audioDevice) {
        super(BoxLayout.Y_AXIS);
        this.audioProject = audioProject;
        this.audioDevice = audioDevice;
        init();
    }

    private void init() {
        // headLine
        headLineBox = createHeadLine();
        // Starts hidden only until the final updateStatus call picks the real state.
        headLineBox.setVisible(false);
        add(headLineBox);
        // mainContainer
        mainContainer = Box.createHorizontalBox();
        // The glue before and after the device component centres it and pushes the toolbar to the
        // right edge.
        mainContainer.add(Box.createHorizontalGlue());
        mainContainer.add(createDeviceComponent());
        mainContainer.add(Box.createHorizontalGlue());
        mainContainer.add(createToolbar());
        add(mainContainer);
        add(CommonComponentFactory.createHorizontalLine());

        // Both model listeners just re-run updateStatus, so hide, show, on and off stay in sync
        // whether they come from these buttons or from other code.
        audioDevice.getUserInterfaceContext().addUserInterfaceContextChangeListener(new UserInterfaceContextListener() {
            public void hiddenChanged(boolean oldValue, boolean newValue) { updateStatus(); }
        });
        audioDevice.addChainableAudioDeviceListener(new ChainableAudioDeviceListener() {
            public void audioDeviceEnabledChanged(ChainableAudioDevice chainableAudioDevice, boolean oldValue, boolean newValue) {
                updateStatus();
            }
        });

        // Must come last, since it dereferences switchOnButton, mainContainer and headLineBox,
        // which are all assigned by this point.
        updateStatus();
    }

    /**
     * Example: enabled and hidden shows the headline without switch-on; enabled and not hidden
     * shows the main row; disabled always shows the headline with switch-on and the main row
     * hidden, whatever the hidden flag says.
     */
    private void updateStatus() {
        if (audioDevice.isEnabled()) {
            switchOnButton.setVisible(false);
            if (audioDevice.getUserInterfaceContext().isHidden()) {
                mainContainer.setVisible(false);
                headLineBox.setVisible(true);
            } else {
                mainContainer.setVisible(true);
                headLineBox.setVisible(false);
            }
        } else {
            switchOnButton.setVisible(true);
            mainContainer.setVisible(false);
            headLineBox.setVisible(true);
        }
    }

    private Component createHeadLine() {
        Container ret = Box.createHorizontalBox();

        ret.add(createLabel());
        ret.add(Box.createHorizontalGlue());
        switchOnButton = createSwitchOnButton();
        ret.add(switchOnButton);

        // Toggles the hidden flag from the current visibility. On a disabled device the main row
        // is invisible, so a click only clears hidden and the row stays collapsed until switched
        // on.
        ret.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (mainContainer.isVisible()) {
                    audioDevice.getUserInterfaceContext().setHidden(true);
                } else {
                    audioDevice.getUserInterfaceContext().setHidden(false);
                }
            }
        });

        return ret;
    }

    private JLabel createLabel() {
        JLabel ret = new JLabel(audioDevice.getName());
        ret.setAlignmentX(Component.CENTER_ALIGNMENT);
        return ret;
    }

    private Component createDeviceComponent() {
        JComponent ret = Box.createVerticalBox();
        ret.setAlignmentY(Component.TOP_ALIGNMENT);

        // Unchecked cast, so the context can build the editor component for this concrete device.
        UserInterfaceContext<ChainableAudioDevice> userInterfaceContext = (UserInterfaceContext<ChainableAudioDevice>) audioDevice.getUserInterfaceContext();
        Component audioDeviceComponent = userInterfaceContext.getComponent(audioDevice);

        ret.add(audioDeviceComponent);
        return ret;
    }




    private Component createToolbar() {
        // Buttons stack top to bottom in the order they are added here; each is also stored in its
        // field.
        final JComponent ret = Box.createVerticalBox();
        ret.setAlignmentY(Component.TOP_ALIGNMENT);
        hideButton = createHideButton();
        ret.add(hideButton);
        switchOffButton = createSwitchOffButton();
        ret.add(switchOffButton);
        removeButton = createRemoveButton();
        ret.add(removeButton);
        moveUpButton = createMoveUpButton();
        ret.add(moveUpButton);
        moveDownButton = createMoveDownButton();
        ret.add(moveDownButton);
        monitorButton = createMonitorButton();
        ret.add(monitorButton);
        return ret;
    }

    /**
     * Static because it reads no instance state; no click handler is attached here.
     */
    private static ImageButtonComponent createRemoveButton() {
        final ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/mixer/x-item.png");
        ret.setToolTipText("Removes this audio device.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        return ret;
    }

    private Component createSwitchOnButton() {
        final ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/mixer/switchon-item.png");
        ret.setToolTipText("Switches this audio device on.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        // Only sets the model flag; the enabled listener then hides this button and expands the
        // row.
        ret.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                audioDevice.setEnabled(true);
            }
        });
        return ret;
    }

    private ImageButtonComponent createSwitchOffButton() {
        final ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/mixer/switchoff-item.png");
        ret.setToolTipText("Switches this audio device off.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        // Disabling collapses the row to the headline, where the switch-on button becomes visible.
        ret.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                audioDevice.setEnabled(false);
            }
        });
        return ret;
    }

    private ImageButtonComponent createHideButton() {
        final ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/mixer/minus-item.png");
        ret.setToolTipText("Hides this audio device.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        // The toolbar has no show button; the row is expanded again by clicking the headline.
        ret.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                audioDevice.getUserInterfaceContext().setHidden(true);
            }
        });
        return ret;
    }

    /**
     * Static and without a click handler, like the move-down and remove buttons.
     */
    private static ImageButtonComponent createMoveUpButton() {
        final ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/triangleup-item.png");
        ret.setToolTipText("Locates this audio device before the previous audio audioDevice.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        return ret;
    }

    private static ImageButtonComponent createMoveDownButton() {
        final ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/triangledown-item.png");
        ret.setToolTipText("Locates this audio device after the following audio audioDevice.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        return ret;
    }

    private ImageButtonComponent createMonitorButton() {
        final ImageButtonComponent ret = new ImageButtonComponent("org/branero/ui/gui/mixer/headphone-item.png");
        ret.setToolTipText("Listen to the output of this audio device.");
        ret.setReleasedBorder(BorderFactory.createEmptyBorder());
        ret.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                PerformanceManager performanceManager = audioProject.getPerformanceManager();
                // A click toggles monitoring. If this device is already monitored, setting null
                // lets the listener registered earlier see another device, clear the border and
                // unregister itself.
                if (audioDevice.equals(performanceManager.getMonitoredAudioDevice())) {
                    performanceManager.setMonitoredAudioDevice(null);
                } else {
                    // Registered before the setter call so that the change it causes reaches the
                    // listener and draws the border. The listener then stays until the monitored
                    // device changes away from this one.
                    performanceManager.addPerformanceMonitorListener(new PerformanceMonitorListener() {
                        public void performanceMonitorChanged(Monitorable oldMonitor, AudioDevice oldMonitoredAudioDevice, Monitorable newMonitor, AudioDevice newMonitoredAudioDevice) {
                            if (audioDevice.equals(newMonitoredAudioDevice)) {
                                ret.setBorder(BorderFactory.createLineBorder(Color.ORANGE, 2));
                            } else {
                                ret.setBorder(BorderFactory.createEmptyBorder());
                                performanceManager.removePerformanceMonitorListener(this);
                            }

                        }
                    });
                    performanceManager.setMonitoredAudioDevice(audioDevice);
                }
            }
        });
        return ret;
    }


    /**
     * Exposes buttons that this class leaves without behaviour.
     */
    public Component getRemoveButton() {
        return removeButton;
    }

    public Component getMoveUpButton() {
        return moveUpButton;
    }

    public Component getMoveDownButton() {
        return moveDownButton;
    }
}
