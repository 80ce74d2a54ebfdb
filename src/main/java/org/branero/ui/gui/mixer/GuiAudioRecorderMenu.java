/*
 * Builds and keeps current the recorder window's menu bar, with File, Project, Settings and About
 * menus, and turns menu clicks into calls on the window's project lifecycle manager, the sync
 * manager or dialogs. The bar listens to three sources: project lifecycle events add, remove and
 * renumber one Project menu item per open project; each project's modification observer decides
 * whether Save is enabled; and each project's performance events lock Mixdown and mixer settings
 * while a performance runs. A sync listener rebuilds the Sync Connections submenu whenever a
 * socket connects or disconnects. The state shared by these callbacks is four insertion-ordered
 * maps linking projects, menu items, observers and sockets.
 */
package org.branero.ui.gui.mixer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.branero.model.AudioProject;
import org.branero.model.AudioProjectLifecycleListener;
import org.branero.model.PerformanceListener;
import org.branero.ui.AudioProjectModificationObserver;
import org.branero.ui.AudioProjectModificationObserverListener;
import org.branero.ui.gui.ComponentMoveMouseAdapter;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;
import org.branero.ui.sync.CommandSyncSocket;
import org.branero.ui.sync.SyncManager;
import org.branero.ui.sync.SynchronizationAdapter;

/**
 * Menu bar of the {@link GuiAudioRecorder}.
 */
public class GuiAudioRecorderMenu extends JMenuBar implements
                                                      AudioProjectLifecycleListener,
                                                      AudioProjectModificationObserverListener,
                                                      PerformanceListener {

    /** For serialization */
    private static final long serialVersionUID = 1L;

    /**
     * Recorder window whose lifecycle manager receives the File, Project and Settings commands,
     * and which is the component moved by dragging the bar.
     */
    private final GuiAudioRecorder guiAudioRecorder;

    /**
     * Holds one item per open project and stays disabled while none is open.
     */
    private JMenu projectMenu;

    /**
     * Enabled only while audioProjectActivated reports a non-null active project.
     */
    private JMenuItem settingsMenuProjectSettingsItem;
    /**
     * Disabled when a performance starts and enabled again only when it finishes.
     */
    private JMenuItem settingsMenuAudioMixerSettingsItem;
    /**
     * Gets one submenu per live sync socket from updateSyncConnectionMenu, and is disabled while
     * there are none.
     */
    private JMenu settingsMenuSyncConnectionsMenu;

    /**
     * Enabled only when the active project's observer reports unsaved changes.
     */
    private JMenuItem fileMenuSaveItem;
    private JMenuItem fileMenuSaveAsItem;
    private JMenuItem fileMenuMixdownItem;
    private JMenuItem fileMenuCloseProjectItem;

    /**
     * Inverse of menuItemAudioProjectMap; audioProjectOpened fills both and audioProjectClosed
     * empties both, so they always hold the same pairs.
     */
    private final Map<AudioProject, JMenuItem> audioProjectMenuItemMap;
    /**
     * One observer per open project; the project items read it in getText to show the '*' mark,
     * and Save reads it to decide its enabled state.
     */
    private final Map<AudioProject, AudioProjectModificationObserver> audioProjectModificationObserverMap;
    /**
     * Its insertion order is the numbering order used by updateProjectMenuItemMnemonics, which
     * matches the order items were added to the Project menu.
     */
    private final Map<JMenuItem, AudioProject> menuItemAudioProjectMap;
    /**
     * Maps each socket to its connection submenu, so reconciliation can tell new sockets from
     * known ones and find the submenu to drop.
     */
    private final Map<CommandSyncSocket, JMenuItem> syncConnectionMenuItemMap;

    /**
     * Constructor
     * @param guiAudioRecorder {@link GuiAudioRecorder} this menu bar belongs to; dragging the menu bar moves it.
     */
    public GuiAudioRecorderMenu(GuiAudioRecorder guiAudioRecorder) {
        this.guiAudioRecorder = guiAudioRecorder;
        audioProjectMenuItemMap = new LinkedHashMap<AudioProject, JMenuItem>();
        audioProjectModificationObserverMap = new LinkedHashMap<AudioProject, AudioProjectModificationObserver>();
        menuItemAudioProjectMap = new LinkedHashMap<JMenuItem, AudioProject>();
        syncConnectionMenuItemMap = new LinkedHashMap<CommandSyncSocket, JMenuItem>();
        // init runs after the maps exist, since it registers this bar for callbacks that read
        // them.
        init();
    }

    private void init() {

        guiAudioRecorder.getAudioProjectLifecycleManager().addAudioProjectLifecycleListener(this);

        // Registered both as mouse and motion listener so the adapter receives presses as well as
        // drag moves.
        MouseAdapter mouseAdapter = new ComponentMoveMouseAdapter(guiAudioRecorder);
        this.addMouseListener(mouseAdapter);
        this.addMouseMotionListener(mouseAdapter);

        add(createFileMenu());

        projectMenu = new JMenu("Project");
        projectMenu.setMnemonic(KeyEvent.VK_P);
        add(projectMenu);
        // Stays disabled until audioProjectOpened adds the first project item.
        projectMenu.setEnabled(false);

        add(createSettingsMenu());

        add(createAboutMenu());

    }

    private JMenu createFileMenu() {
        JMenu fileMenu;
        JMenuItem fileMenuNewItem;
        JMenuItem fileMenuOpenItem;
        JMenuItem fileMenuQuitItem;

        fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        fileMenuNewItem = new JMenuItem("New Project ...");
        fileMenuNewItem.setMnemonic(KeyEvent.VK_N);
        fileMenuNewItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
        fileMenuNewItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                guiAudioRecorder.getAudioProjectLifecycleManager().newAudioProject();
            }
        });
        fileMenu.add(fileMenuNewItem);

        fileMenuOpenItem = new JMenuItem("Open Project ...");
        fileMenuOpenItem.setMnemonic(KeyEvent.VK_O);
        fileMenuOpenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        fileMenuOpenItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                guiAudioRecorder.getAudioProjectLifecycleManager().openAudioProject();
            }
        });
        fileMenu.add(fileMenuOpenItem);

        fileMenuSaveItem = new JMenuItem("Save");
        fileMenuSaveItem.setMnemonic(KeyEvent.VK_S);
        fileMenuSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        fileMenuSaveItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Shares error reporting with the Save As action: an IOException is shown in a
                // dialog instead of propagating out of the event handler.
                storeProject();
            }
        });
        fileMenu.add(fileMenuSaveItem);
        fileMenuSaveItem.setEnabled(false);

        fileMenuSaveAsItem = new JMenuItem("Save As ...");
        fileMenuSaveAsItem.setMnemonic(KeyEvent.VK_A);
        // Bound to Alt+S so it does not clash with Ctrl+S of Save.
        fileMenuSaveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
        fileMenuSaveAsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    guiAudioRecorder.getAudioProjectLifecycleManager().storeActiveAudioProjectAs();
                } catch (IOException ex) {
                    Dialog.message(GuiAudioRecorderMenu.this, "Error while saving project", ex);
                }
            }
        });
        fileMenu.add(fileMenuSaveAsItem);
        fileMenuSaveAsItem.setEnabled(false);

        fileMenuMixdownItem = new JMenuItem("Mixdown ...");
        fileMenuMixdownItem.setMnemonic(KeyEvent.VK_M);
        fileMenuMixdownItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK));
        fileMenuMixdownItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog receives whichever project is active at the moment of the click.
                new MixdownDialog(GuiAudioRecorderMenu.this, guiAudioRecorder.getAudioProjectLifecycleManager().getActiveAudioProject());
            }
        });
        fileMenu.add(fileMenuMixdownItem);
        fileMenuMixdownItem.setEnabled(false);

        fileMenuCloseProjectItem = new JMenuItem("Close Project");
        fileMenuCloseProjectItem.setMnemonic(KeyEvent.VK_C);
        // Bound to Ctrl+W; Ctrl+C is left free.
        fileMenuCloseProjectItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
        fileMenuCloseProjectItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Failures while closing show a dialog; the menu state changes only through
                    // the audioProjectClosed callback.
                    guiAudioRecorder.getAudioProjectLifecycleManager().closeActiveAudioProject();
                } catch (IOException ex) {
                    Dialog.message(GuiAudioRecorderMenu.this, "Error while closing project", ex);
                }
            }
        });
        fileMenu.add(fileMenuCloseProjectItem);
        fileMenuCloseProjectItem.setEnabled(false);

        fileMenuQuitItem = new JMenuItem("Quit");
        fileMenuQuitItem.setMnemonic(KeyEvent.VK_Q);
        fileMenuQuitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
        fileMenuQuitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                guiAudioRecorder.exit();
            }
        });
        fileMenu.add(fileMenuQuitItem);

        return fileMenu;
    }

    private JMenu createSettingsMenu() {
        JMenu settingsMenu;
        JMenuItem settingsMenuCreateSyncConnectionItem;
        JMenuItem settingsMenuRemoteSynchronizationSettingsItem;

        settingsMenu = new JMenu("Settings");
        settingsMenu.setMnemonic(KeyEvent.VK_E);

        settingsMenuProjectSettingsItem = new JMenuItem("Project Settings");
        settingsMenuProjectSettingsItem.setMnemonic(KeyEvent.VK_E);
        settingsMenuProjectSettingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
        settingsMenuProjectSettingsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                guiAudioRecorder.getAudioProjectLifecycleManager().editActiveAudioProject();
            }
        });
        settingsMenu.add(settingsMenuProjectSettingsItem);
        settingsMenuProjectSettingsItem.setEnabled(false);

        settingsMenuAudioMixerSettingsItem = new JMenuItem("Audio Mixer Settings");
        settingsMenuAudioMixerSettingsItem.setMnemonic(KeyEvent.VK_M);
        settingsMenuAudioMixerSettingsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new MixerSettingsDialog(GuiAudioRecorderMenu.this);
            }
        });
        settingsMenu.add(settingsMenuAudioMixerSettingsItem);

        JMenuItem settingsMenuResetQuestionDialogCheckboxesItem = new JMenuItem("Reset Question Dialog Checkboxes");
        settingsMenuResetQuestionDialogCheckboxesItem.setMnemonic(KeyEvent.VK_Q);
        settingsMenuResetQuestionDialogCheckboxesItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing the remembered answers and then storing makes the reset persist beyond
                // this session.
                GuiSettings guiSettings = GuiSettings.getInstance();
                guiSettings.getDialogResults().clear();
                guiSettings.store();
            }
        });
        settingsMenu.add(settingsMenuResetQuestionDialogCheckboxesItem);

        settingsMenuRemoteSynchronizationSettingsItem = new JMenuItem("Remote Synchronization Settings");
        settingsMenuRemoteSynchronizationSettingsItem.setMnemonic(KeyEvent.VK_Y);
        settingsMenuRemoteSynchronizationSettingsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new SynchronizationSettingsDialog(GuiAudioRecorderMenu.this);
            }
        });
        settingsMenu.add(settingsMenuRemoteSynchronizationSettingsItem);

        settingsMenuCreateSyncConnectionItem = new JMenuItem("Create Sync Connection ...");
        settingsMenuCreateSyncConnectionItem.setMnemonic(KeyEvent.VK_R);
        settingsMenuCreateSyncConnectionItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        settingsMenuCreateSyncConnectionItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new CreateSynchronizationConnectionDialog(GuiAudioRecorderMenu.this);
            }
        });
        settingsMenu.add(settingsMenuCreateSyncConnectionItem);

        settingsMenuSyncConnectionsMenu = new JMenu("Sync Connections");
        settingsMenuSyncConnectionsMenu.setMnemonic(KeyEvent.VK_C);
        settingsMenu.add(settingsMenuSyncConnectionsMenu);
        // Both events trigger a full reconciliation against the manager's current socket list, so
        // the socket passed to the callback is not used.
        SyncManager.getInstance().addSynchronizationListener(
                new SynchronizationAdapter() {
                    @Override
                    public void syncSocketDisconnected(CommandSyncSocket commandSyncSocket) {
                        updateSyncConnectionMenu();
                    }

                    @Override
                    public void syncSocketConnected(CommandSyncSocket commandSyncSocket) {
                        updateSyncConnectionMenu();
                    }
                }
        );
        // Disabled until the first connection appears in updateSyncConnectionMenu.
        settingsMenuSyncConnectionsMenu.setEnabled(false);

        return settingsMenu;
    }

    /**
     * Brings the Sync Connections submenu in line with the sockets the SyncManager currently
     * holds. It adds submenus only for new sockets and drops those for sockets that are gone, so
     * existing entries stay untouched. Synchronized, because both ends of a connection may call it
     * at once from their socket threads.
     */
    private synchronized void updateSyncConnectionMenu() {

        // Add missing items
        Collection<CommandSyncSocket> allCommandSyncSockets = SyncManager.getInstance().getAllCommandSyncSockets();
        // First pass: build a submenu for every socket not yet in the map; known sockets keep
        // their existing submenu.
        for (final CommandSyncSocket commandSyncSocket: allCommandSyncSockets) {
            if (!syncConnectionMenuItemMap.containsKey(commandSyncSocket)) {

                Socket socket = commandSyncSocket.getSocket();
                InetAddress inetAddress = socket.getInetAddress();
                // Copied into finals so the listeners below can use them; InetAddress.getHostName
                // may perform a reverse name lookup, so the label can be a name or the address
                // text.
                final String hostName = inetAddress.getHostName();
                final int port = socket.getPort();

                JMenu connectionMenu = new JMenu(hostName+":"+port);
                // The map entry is made before the items so a later pass sees this socket as
                // already handled.
                syncConnectionMenuItemMap.put(commandSyncSocket, connectionMenu);
                settingsMenuSyncConnectionsMenu.add(connectionMenu);

                JMenuItem disconnectMenuItem = new JMenuItem("Close Connection");
                disconnectMenuItem.setMnemonic(KeyEvent.VK_C);
                connectionMenu.add(disconnectMenuItem);

                disconnectMenuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The socket is exited only after the user confirms with OK; Cancel leaves
                        // the connection open.
                        if (Dialog.okCancel(
                                GuiAudioRecorderMenu.this,
                                "Close Sync Connection",
                                "The synchronization connection to '" + hostName + "' at port " + port + " will be closed now.")) {
                            commandSyncSocket.exit();
                        }
                    }
                });

                JMenuItem listProjectsMenuItem = new JMenuItem("Open Remote Project ...");
                listProjectsMenuItem.setMnemonic(KeyEvent.VK_O);
                connectionMenu.add(listProjectsMenuItem);

                listProjectsMenuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The dialog gets this connection's socket, so the remote project list
                        // comes from that peer only.
                        new OpenRemoteAudioProjectDialog(
                                GuiAudioRecorderMenu.this,
                                commandSyncSocket,
                                guiAudioRecorder.getAudioProjectLifecycleManager());
                    }
                });
            }
        }

        // Remove obsolete items
        Collection<CommandSyncSocket> toRemove = new LinkedHashSet<CommandSyncSocket>();
        // Sockets are collected first and removed in a second loop, because removing from the map
        // while iterating its keySet would throw ConcurrentModificationException.
        for (CommandSyncSocket commandSyncSocket: syncConnectionMenuItemMap.keySet()) {
            if (!allCommandSyncSockets.contains(commandSyncSocket)) {
                toRemove.add(commandSyncSocket);
            }
        }
        for (CommandSyncSocket commandSyncSocket: toRemove) {
            JMenuItem menuItem = syncConnectionMenuItemMap.remove(commandSyncSocket);
            settingsMenuSyncConnectionsMenu.remove(menuItem);
        }

        // With two connections the submenu is enabled; after both disconnect the map is empty and
        // it is disabled again.
        settingsMenuSyncConnectionsMenu.setEnabled(!syncConnectionMenuItemMap.isEmpty());
    }

    private JMenu createAboutMenu() {
        JMenu aboutMenu = new JMenu("About");

        JMenuItem licenseMenuItem = new JMenuItem("License information");
        licenseMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    // Reads the license resource from the classpath root; a read failure is
                    // rethrown unchecked because actionPerformed cannot throw IOException.
                    Dialog.showTextFromFileDialog(
                            GuiAudioRecorderMenu.this,
                            "License information",
                            "/license.txt", 15, 50,
                            "Close");
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        });
        aboutMenu.add(licenseMenuItem);

        JMenuItem versionMenuItem = new JMenuItem("Version information");
        versionMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                String linesep = System.getProperty("line.separator");
                StringBuilder sb = new StringBuilder();
                try {
                    // Every manifest on the classpath is scanned, so the text may combine values
                    // from several jars, appended in the order the class loader returns them.
                    Enumeration<URL> manifests = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
                    while (manifests.hasMoreElements()) {
                        URL manifest = manifests.nextElement();
                        InputStream is = manifest.openStream();
                        Properties props = new Properties();
                        // Properties.load accepts "Key: value" lines, which lets the manifest's
                        // main attributes be read as properties.
                        props.load(is);
                        String softwareVersion = props.getProperty("Software-Version");
                        // Manifests without these attributes add nothing, so the dialog text is
                        // empty when no manifest carries them.
                        if (softwareVersion != null) {
                            sb.append(softwareVersion);
                        }
                        String gitCommit = props.getProperty("Git-Commit");
                        if (gitCommit != null) {
                            sb.append(linesep).append("Git-Commit "+gitCommit);
                        }
                        is.close();
                    }
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
                Dialog.showTextDialog(
                        GuiAudioRecorderMenu.this,
                        "Version information",
                        sb.toString(),
                        2,
                        15,
                        "Close");
            }
        });
        aboutMenu.add(versionMenuItem);
        return aboutMenu;
    }

    @Override
    public void audioProjectOpened(final AudioProject audioProject) {

        // getText is overridden so the label is recomputed whenever Swing asks for it, showing the
        // current mnemonic and modified mark without calling setText.
        final JMenuItem projectMenuItem = new JMenuItem() {

            /** For serialization */
            private static final long serialVersionUID = 1L;

            @Override
            public String getText() {
                AudioProjectModificationObserver observer = audioProjectModificationObserverMap.get(audioProject);
                // The observer is missing before audioProjectOpened registers it and after
                // audioProjectClosed removes it; then only the plain unique name is shown.
                if (observer != null) {
                    StringBuilder sb = new StringBuilder();
                    int mnemonic = getMnemonic();
                    if (mnemonic != 0) {
                        // Mnemonics here are VK_0 to VK_9, which equal the characters '0' to '9',
                        // so the cast yields the digit; e.g. the second item with unsaved changes
                        // reads "2 *" followed by the project's unique name.
                        sb.append((char)mnemonic);
                        sb.append(' ');
                    }
                    if (observer.isModified()) {
                        sb.append('*');
                    }
                    sb.append(audioProject.getUniqueName());
                    return sb.toString();

                } else {
                    return audioProject.getUniqueName();
                }
            }
        };

        projectMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The project is looked up through the reverse map at click time rather than
                // captured.
                guiAudioRecorder.getAudioProjectLifecycleManager().activateAudioProject(menuItemAudioProjectMap.get(projectMenuItem));
            }
        });

        audioProjectMenuItemMap.put(audioProject, projectMenuItem);
        menuItemAudioProjectMap.put(projectMenuItem, audioProject);
        // Adding the first item enables the menu; later items keep it enabled.
        projectMenu.add(projectMenuItem);
        projectMenu.setEnabled(true);

        AudioProjectModificationObserver observer =  new AudioProjectModificationObserver(audioProject);
        audioProjectModificationObserverMap.put(audioProject, observer);
        // The bar listens to the observer so audioProjectModified can update Save.
        observer.addAudioProjectModificationObserverListener(this);

        // Registered per project so performanceStarted and performanceFinished arrive for every
        // open project.
        audioProject.getPerformanceManager().addPerformanceListener(this);

        // Renumbers all items, since the new one was appended at the end of the insertion order.
        updateProjectMenuItemMnemonics();
    }

    @Override
    public void audioProjectClosed(AudioProject audioProject) {
        // The item is dropped from both maps and the menu, and the menu is disabled once no
        // project remains.
        JMenuItem menuItem = audioProjectMenuItemMap.remove(audioProject);
        menuItemAudioProjectMap.remove(menuItem);
        projectMenu.remove(menuItem);
        projectMenu.setEnabled(!audioProjectMenuItemMap.isEmpty());

        // The observer is fetched before removal so this bar can be detached from it.
        AudioProjectModificationObserver observer = audioProjectModificationObserverMap.get(audioProject);
        observer.removeAudioProjectModificationObserverListener(this);
        audioProjectModificationObserverMap.remove(audioProject);

        audioProject.getPerformanceManager().removePerformanceListener(this);

        // Renumbers the remaining items so numbering has no gaps: closing the first of three
        // projects turns the others from 2 and 3 into 1 and 2.
        updateProjectMenuItemMnemonics();
    }

    private void updateProjectMenuItemMnemonics() {
        int count = 0;
        for (JMenuItem item: menuItemAudioProjectMap.keySet()) {
            ++count;
            // VK_0 + count gives VK_1 for the first item through VK_9 for the ninth; the tenth is
            // set to VK_0, and the eleventh onward get 0, which getText treats as no prefix.
            int mnemonic = KeyEvent.VK_0 + count;
            item.setMnemonic(mnemonic);
            if (count == 10) {
                item.setMnemonic(KeyEvent.VK_0);
            }
            else if (count > 10) {
                item.setMnemonic(0);
            }
        }
    }

    @Override
    public void audioProjectActivated(AudioProject audioProject) {
        // A null project means no active project, which disables all project-bound items.
        settingsMenuProjectSettingsItem.setEnabled(audioProject != null);
        AudioProjectModificationObserver observer = audioProjectModificationObserverMap.get(audioProject);
        // The null check comes first, so isModified is not called when there is no active project.
        fileMenuSaveItem.setEnabled(audioProject != null && observer.isModified());
        fileMenuSaveAsItem.setEnabled(audioProject != null);
        fileMenuMixdownItem.setEnabled(audioProject != null);
        fileMenuCloseProjectItem.setEnabled(audioProject != null);
    }

    @Override
    public void audioProjectStored(AudioProject audioProject) {
        AudioProjectModificationObserver observer = audioProjectModificationObserverMap.get(audioProject);
        // After a store the observer's flag decides whether Save stays enabled.
        fileMenuSaveItem.setEnabled(observer.isModified());
    }

    @Override
    public void audioProjectModified(AudioProject audioProject) {
        AudioProjectModificationObserver observer = audioProjectModificationObserverMap.get(audioProject);
        // Save follows the observer's flag for the project reported as modified.
        fileMenuSaveItem.setEnabled(observer.isModified());
    }

    private void storeProject() {
        try {
            guiAudioRecorder.getAudioProjectLifecycleManager().storeActiveAudioProject();
        } catch (IOException ex) {
            Dialog.message(GuiAudioRecorderMenu.this, "Error while saving project", ex);
        }
    }

    @Override
    public void performanceStarted() {
        // Mixdown and mixer settings are locked while a performance runs.
        fileMenuMixdownItem.setEnabled(false);
        settingsMenuAudioMixerSettingsItem.setEnabled(false);
    }

    @Override
    public void performanceStopped() {
        // do nothing
    }

    @Override
    public void performanceFinished() {
        // Re-enables both items locked by performanceStarted.
        fileMenuMixdownItem.setEnabled(true);
        settingsMenuAudioMixerSettingsItem.setEnabled(true);
    }

    @Override
    public void performanceUpdated() {
        // do nothing
    }
}
