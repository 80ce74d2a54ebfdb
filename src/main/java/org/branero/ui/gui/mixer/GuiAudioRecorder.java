/*
 * Acts as the application's main window. It owns the project lifecycle manager and listens to it
 * to decide which project component fills the content pane and what the title shows. Start-up
 * builds the menu, the background content pane and the key dispatcher, then restores window bounds
 * and state from GuiSettings, and records later normal-state moves and resizes back into the
 * settings. Mixer and synchronization set-up run on a low-priority background thread. Closing the
 * window is routed through exit. There, closing all projects can be refused, in which case the
 * application keeps running.
 */
package org.branero.ui.gui.mixer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.branero.model.AudioMixer;
import org.branero.model.AudioProject;
import org.branero.model.AudioProjectLifecycleListener;
import org.branero.ui.AudioProjectModificationObserver;
import org.branero.ui.AudioProjectModificationObserverListener;
import org.branero.ui.gui.BackgroundImageComponent;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;
import org.branero.ui.sync.SyncManager;

/**
 * 
 * The main class to launch the BraneRo GUI version.<br>
 *
 */
public class GuiAudioRecorder extends JFrame implements AudioProjectLifecycleListener {

	private static final long serialVersionUID = 1L;

	private static final String brandName = "BraneRo";
	
	/**
	 * Holds one component per open project, in the order the projects were opened. A component is
	 * added to the window only when its project is activated.
	 */
	private Map<AudioProject, AudioProjectComponent> audioProjectComponents = new LinkedHashMap<>();
	private JComponent backgroundImageComponent;
	private final AudioProjectLifecycleManager audioProjectLifecycleManager;
	private final KeyEventManager keyEventManager;

	/**
	 * Launches the UI.
	 */
	public GuiAudioRecorder() {
		audioProjectLifecycleManager = new AudioProjectLifecycleManager();
		audioProjectLifecycleManager.addAudioProjectLifecycleListener(this);
		keyEventManager = new KeyEventManager(this);
		init();
		
	}
	
	private void init() {
		final GuiSettings settings = GuiSettings.getInstance();
		
		settings.initializeUIManager();
		// Registered with the global focus manager, so the key manager sees key events before
		// whichever component has focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventManager);

        GuiAudioRecorderMenu menu = new GuiAudioRecorderMenu(this);  
        setJMenuBar(menu);
		
		backgroundImageComponent = new BackgroundImageComponent("/org/branero/ui/gui/background.png");
		backgroundImageComponent.setLayout(new BorderLayout());
		setContentPane(backgroundImageComponent);
		
		setBounds(settings.getWindowBounds());
		updateTitle();
		setVisible(true);
		setExtendedState(settings.getWindowExtendedState());
		
		ImageIcon icon = BackgroundImageComponent.readIcon("/org/branero/ui/gui/mixer/frameicon.png");
		if (icon != null) {
			setIconImage(icon.getImage());
		}

		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Size and position are recorded only in the normal state, so a maximized frame
				// does not overwrite the bounds used to restore it.
				if (getExtendedState() == JFrame.NORMAL) {
					settings.setWindowWidth(getWidth());
					settings.setWindowHeight(getHeight());
				}
			}
			@Override
			public void componentMoved(ComponentEvent e) {
				if (getExtendedState() == JFrame.NORMAL) {
					settings.setWindowLocationX(getX());
					settings.setWindowLocationY(getY());
				}
			}
		});
		
		// Closing the window does nothing by itself, so exit alone decides whether the application
		// ends.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		
		addWindowStateListener(new WindowStateListener() {			
			@Override
			public void windowStateChanged(WindowEvent e) {
				settings.setWindowExtendedState(getExtendedState());				
			}
		});

		final SyncManager syncManager = SyncManager.getInstance();
		syncManager.setAudioProjectLifecycleObservable(audioProjectLifecycleManager);
		
		// Initialize the audio mixer and synchronization in the background.
		new Thread() {
			@Override
			public void run() {
				setPriority(Thread.MIN_PRIORITY);
				AudioMixer.getInstance();
				// The listener is added before initialize, so any synchronization messages raised
				// during initialization reach the message dialog.
				syncManager.addSynchronizationListener(new SynchronizationMessageDialog(GuiAudioRecorder.this));
				syncManager.initialize();
			}
		}.start();

	}
	
	private void updateTitle() {
		AudioProject audioProject = audioProjectLifecycleManager.getActiveAudioProject();
		if (audioProject != null) {
			AudioProjectModificationObserver observer = audioProjectLifecycleManager.getActiveAudioProjectModificationObserver();
			
			// e.g. "BraneRo - *" followed by the project's unique name when it has unsaved
			// changes.
			setTitle(brandName + " - " +
					(observer != null && observer.isModified() ? "*" : "") +
					audioProject.getUniqueName());
		} else {
			setTitle(brandName);
		}
	}
	
	void exit() {
		// Records whether any projects were open before closing them. When none were, main skips
		// reloading the last project at the next start.
		GuiSettings.getInstance().setStartEmpty(audioProjectLifecycleManager.getAudioProjects().isEmpty());
		
		try {
			// A false result means the projects were not all closed, so the exit is abandoned and
			// the window stays open.
			if(!audioProjectLifecycleManager.closeAllAudioProjects()) {
				return;
			}
			SyncManager.getInstance().closeAllConnections();
			GuiSettings.getInstance().store();
			AudioMixer.getInstance().store();
			dispose();
			System.exit(0);
		} catch (IOException e) {
			// An IOException while closing is shown to the user, and the application keeps
			// running.
			Dialog.message(this, "Closing audio projects", e);

		}
		
	}
	
	@Override
	public void audioProjectOpened(AudioProject audioProject) {
		audioProjectComponents.put(audioProject, new AudioProjectComponent(audioProject));
		// Each opened project gets its own modification observer, which refreshes the title so the
		// "*" marker follows unsaved changes.
		new AudioProjectModificationObserver(audioProject)
		.addAudioProjectModificationObserverListener(new AudioProjectModificationObserverListener() {
			@Override
			public void audioProjectModified(AudioProject audioProject) {
				updateTitle();
			}
		});
	}
	
	@Override
	public void audioProjectClosed(AudioProject audioProject) {
		AudioProjectComponent comp = audioProjectComponents.remove(audioProject);
		if (comp != null) {
			backgroundImageComponent.remove(comp);
			backgroundImageComponent.revalidate();
			backgroundImageComponent.repaint();
		}
		// The title is reset here only once the last project is closed.
		if (audioProjectComponents.isEmpty()) {
			updateTitle();
		}
	}

	@Override
	public void audioProjectActivated(AudioProject audioProject) {
		updateTitle();
		// The component is looked up for the manager's current active project, not the argument.
		// All children are removed first, so only one project is shown at a time.
		AudioProjectComponent audioProjectComponent = audioProjectComponents.get(audioProjectLifecycleManager.getActiveAudioProject());
		if (audioProjectComponent != null) {
			for (Component comp : backgroundImageComponent.getComponents()) {
				backgroundImageComponent.remove(comp);
			}
			backgroundImageComponent.add(audioProjectComponent, BorderLayout.CENTER);
			backgroundImageComponent.revalidate();
			backgroundImageComponent.repaint();
		}
	}
	
	AudioProjectLifecycleManager getAudioProjectLifecycleManager() {
		return audioProjectLifecycleManager;
	}
	
	@Override
	public void audioProjectStored(AudioProject audioProject) {
		updateTitle();
	}
	
	public static void main(String[] args) {
		final GuiAudioRecorder guiAudioRecorder = new GuiAudioRecorder();
		if (args.length > 0) {
			File file;
			try {
				// The argument is tried first as a file URI. Any failure, such as "songs/demo",
				// which parses but is not absolute, falls back to a plain file path.
				URI uri = new URI(args[0]);
				file = new File(uri);
			} catch (Exception e) {
				file = new File(args[0]);
			}
			guiAudioRecorder.getAudioProjectLifecycleManager().loadAudioProject(file);
		} else {
			if (!GuiSettings.getInstance().isStartEmpty()) {
				guiAudioRecorder.getAudioProjectLifecycleManager().loadLastOpenedAudioProject();
			}
		}

	}
	
	
}
