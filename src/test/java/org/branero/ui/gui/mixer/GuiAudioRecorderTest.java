package org.branero.ui.gui.mixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.branero.devices.level.PeakProgrammeMeterComponent;
import org.branero.model.AudioDevice;
import org.branero.model.AudioProject;
import org.branero.model.AudioTestSupport;
import org.branero.model.AudioTrack;
import org.branero.ui.gui.GuiSettings;
import org.branero.ui.gui.ImageSliderComponent;
import org.branero.ui.gui.LabeledRotaryPotentiometerComponent;
import org.branero.ui.gui.LightEmittingDiodeComponent;
import org.branero.ui.gui.RotaryPotentiometerImageComponent;
import org.branero.ui.sync.SyncManager;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the GUI program through its own frame, menus and dialogs, as a user would, on the
 * stand-in sound card. Needs a display (xvfb-run where there is none). The dialogs are modal, so
 * whatever opens one is clicked with invokeLater, and the dialog is then found and answered.
 */
public class GuiAudioRecorderTest {

	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	private static GuiAudioRecorder frame;

	@BeforeClass
	public static void startProgram() throws Exception {
		// One second of a 440 Hz tone, which the stand-in captures when its line opens.
		File capture = AudioTestSupport.writeWave(folder.newFile("capture.wav"), 1, 44100,
				i -> (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
		System.setProperty("soundcard.capture", capture.getPath());
		// A light background colour, whose dialog shade must not carry over into the next channel.
		GuiSettings.getInstance().setBackgroundRgbColorR(0xEE);
		GuiSettings.getInstance().setBackgroundRgbColorG(0xEE);
		GuiSettings.getInstance().setBackgroundRgbColorB(0xEE);
		SwingUtilities.invokeAndWait(() -> frame = new GuiAudioRecorder());
	}

	@Test
	public void createRecordPlaySaveReopenAndMixDown() throws Exception {
		File dir = new File(folder.getRoot(), "song");
		menu("File", "New Project ...");
		JDialog create = dialog("Create New Audio Project");
		List<JTextField> fields = all(create, JTextField.class, f -> true);
		run(() -> {
			fields.get(0).setText("song");
			fields.get(1).setText(dir.getPath());
			fields.get(2).setText("");
		});
		click(button(create, "Create Audio Project"));
		AudioProject project = waitFor(() -> frame.getAudioProjectLifecycleManager().getActiveAudioProject());

		// A track, the Recorder as its source and Volume/SPPM in its playback chain.
		click(tip(frame, "Adds a new track"));
		AudioTrackComponent strip = waitFor(() -> one(frame, AudioTrackComponent.class, c -> true));
		choose(tip(strip, "Selects the source device"), "Recorder");
		choose(tip(strip, "Adds an audio device"), "Volume/SPPM");
		AudioTrack track = project.getAudioTracks().iterator().next();

		// The Recorder's file table draws before there is a take, and once hidden is let go of.
		click(tip(strip, "Display Audio File Table"));
		JDialog table = dialog("File sequences");
		run(() -> table.paint(new BufferedImage(table.getWidth(), table.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
		run(() -> table.setVisible(false));
		waitFor(() -> table.isDisplayable() ? null : true);
		AudioDevice volume = waitFor(() -> track.getPlaybackAudioDeviceChain().getAudioDevices().stream()
				.findFirst().orElse(null));

		// Arm, record a second and a bit of the capture file, stop.
		LightEmittingDiodeComponent arm = one(strip, LightEmittingDiodeComponent.class, c -> true);
		click(arm);
		waitFor(() -> track.isSelectedForRecording() ? true : null);
		click(tip(frame, "Start recording"));
		waitFor(() -> project.getMaxFrame() > 44100 ? true : null);
		click(tip(frame, "Stop the currently running"));
		waitFor(() -> project.getPerformanceManager().isRunning() ? null : true);
		click(arm);
		waitFor(() -> track.isSelectedForRecording() ? null : true);

		// Locate to the start with the slider and play back: well into the take, the meter shows it.
		ImageSliderComponent slider = one(frame, ImageSliderComponent.class, c -> true);
		mouse(slider, MouseEvent.MOUSE_PRESSED);
		mouse(slider, MouseEvent.MOUSE_RELEASED);
		assertEquals(0, project.getFramePosition());
		click(tip(frame, "Start playback"));
		PeakProgrammeMeterComponent meter = one(strip, PeakProgrammeMeterComponent.class, c -> true);
		waitFor(() -> project.getFramePosition() > 30000 ? true : null);
		assertTrue(meter.getLightEmittingDiodeMatrix().getLightEmittingDiodeArray(0).getLedValue() > 0);
		waitFor(() -> project.getPerformanceManager().isRunning() ? null : true);

		// Three notches down on the Level knob.
		String level = AudioTestSupport.value(volume, "Level");
		LabeledRotaryPotentiometerComponent labeled = one(strip, LabeledRotaryPotentiometerComponent.class,
				k -> Arrays.stream(k.getComponents()).anyMatch(c -> c instanceof JLabel && "Level".equals(((JLabel) c).getText())));
		RotaryPotentiometerImageComponent knob = one(labeled, RotaryPotentiometerImageComponent.class, c -> true);
		for (int i = 0; i < 3; i++) {
			run(() -> knob.dispatchEvent(new MouseWheelEvent(knob, MouseEvent.MOUSE_WHEEL, 0, 0, 1, 1, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		}
		String turned = AudioTestSupport.value(volume, "Level");
		assertNotEquals(level, turned);

		// Save asks for a file, as the project has none yet.
		menu("File", "Save");
		File saved = new File(dir, "song.audio");
		chooseFile(new File(dir, "song"));
		waitFor(() -> saved.exists() ? true : null);

		menu("File", "Close Project");
		waitFor(() -> frame.getAudioProjectLifecycleManager().getActiveAudioProject() == null ? true : null);
		menu("File", "Open Project ...");
		chooseFile(saved);
		AudioProject reopened = waitFor(() -> frame.getAudioProjectLifecycleManager().getActiveAudioProject());
		AudioTrack reopenedTrack = reopened.getAudioTracks().iterator().next();
		AudioDevice reopenedVolume = reopenedTrack.getPlaybackAudioDeviceChain().getAudioDevices().iterator().next();
		assertEquals(turned, AudioTestSupport.value(reopenedVolume, "Level"));
		assertEquals(project.getMaxFrame(), reopened.getMaxFrame());

		// Mixdown to WAV: the take is in it.
		File mix = new File(dir, "mix.wav");
		menu("File", "Mixdown ...");
		JDialog mixdown = dialog("Create Project Mixdown");
		JTextField mixFile = one(mixdown, JTextField.class, f -> f.getText().contains("Mixdown"));
		run(() -> mixFile.setText(mix.getPath()));
		click(button(mixdown, "Create Mixdown"));
		waitFor(() -> one(mixdown, JProgressBar.class, p -> "Mixdown Finished".equals(p.getString())));
		click(button(mixdown, "Close"));
		AudioInputStream in = AudioSystem.getAudioInputStream(mix);
		ByteBuffer mixed = ByteBuffer.wrap(in.readAllBytes())
				.order(in.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		int peak = 0;
		while (mixed.remaining() >= 2) {
			peak = Math.max(peak, Math.abs(mixed.getShort()));
		}
		assertTrue("peak " + peak, peak > 2000);
		assertEquals(reopened.getMaxFrame(), in.getFrameLength());
	}

	@Test
	public void newProjectNeedsAPathEvenWhenTheTemplateIsChosenFirst() throws Exception {
		File template = new File(folder.getRoot(), "template.audio");
		AudioProject templateProject = new AudioProject(folder.getRoot().getPath());
		templateProject.setProjectFile(template);
		templateProject.store();
		// A first use: no path remembered, so the path field is empty and never edited.
		GuiSettings.getInstance().setLastNewProjectPathName(null);
		menu("File", "New Project ...");
		JDialog create = dialog("Create New Audio Project");
		assertEquals(Color.WHITE, create.getContentPane().getBackground());
		JTextField templateField = all(create, JTextField.class, f -> true).get(2);
		run(() -> templateField.setText(template.getPath()));
		assertFalse(button(create, "Create Audio Project").isEnabled());
		click(button(create, "Cancel"));
		waitFor(() -> create.isShowing() ? null : true);
	}

	@Test
	public void synchronizationSettingsSwitchTheServerOnAndOff() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		menu("Settings", "Remote Synchronization Settings");
		JDialog settings = dialog("Remote Synchronization Settings");
		JTextField portField = one(settings, JTextField.class, f -> true);
		// The first check box: Synchronization Server Running.
		JCheckBox running = one(settings, JCheckBox.class, c -> true);
		run(() -> {
			portField.setText(String.valueOf(port));
			running.setSelected(true);
		});
		click(button(settings, "Apply Changes"));
		click(button(dialog("Sync Server started"), "Close"));
		assertTrue(SyncManager.getInstance().isSyncServerRunning());
		SyncManager.testRemoteConnection("127.0.0.1", port);

		// Switched off with another port: the stopped message shows and the port is kept.
		menu("Settings", "Remote Synchronization Settings");
		JDialog stop = dialog("Remote Synchronization Settings");
		JTextField stopPortField = one(stop, JTextField.class, f -> true);
		JCheckBox stopRunning = one(stop, JCheckBox.class, c -> true);
		run(() -> {
			stopPortField.setText(String.valueOf(port + 1));
			stopRunning.setSelected(false);
		});
		click(button(stop, "Apply Changes"));
		click(button(dialog("Sync Server stopped"), "Close"));
		waitFor(() -> SyncManager.getInstance().getServerPort() == port + 1 ? true : null);
		assertFalse(SyncManager.getInstance().isSyncServerRunning());
	}

	@Test
	public void editingATrackNameKeepsTheCaret() throws Exception {
		AudioProject project = new AudioProject(folder.newFolder().getPath());
		run(() -> frame.getAudioProjectLifecycleManager().openAudioProject(project));
		click(tip(frame, "Adds a new track"));
		AudioTrack track = waitFor(() -> project.getAudioTracks().stream().findFirst().orElse(null));
		run(() -> track.setName("abdef"));
		JTextField name = waitFor(() -> one(frame, JTextField.class, f -> "abdef".equals(f.getText())));
		// Clicked for editing, then "c" typed in the middle of "abdef".
		click(name);
		run(() -> {
			name.setText("abcdef");
			name.setCaretPosition(3);
			name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_C, 'c'));
		});
		assertEquals("abcdef", track.getName());
		assertEquals(3, name.getCaretPosition());
	}

	@Test
	public void openingARefusedConnectionShowsTheError() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		menu("Settings", "Create Sync Connection ...");
		JDialog open = dialog("Open Remote Connection");
		List<JTextField> fields = all(open, JTextField.class, f -> true);
		run(() -> {
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText(String.valueOf(port));
		});
		click(button(open, "Open Connection"));
		click(button(dialog("Error while opening remote connection"), "Close"));
	}

	/**
	 * Clicks a menu's item; later, so that a modal dialog it opens does not block the test.
	 */
	private static void menu(String menu, String item) throws Exception {
		JMenu jMenu = one(frame.getJMenuBar(), JMenu.class, m -> menu.equals(m.getText()));
		for (Component c : jMenu.getMenuComponents()) {
			if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
				click(c);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/**
	 * Opens the device chooser with the button and selects the device of the given name.
	 */
	private static void choose(Component button, String device) throws Exception {
		click(button);
		JDialog chooser = dialog("Choose Audio Device");
		JList<?> list = one(chooser, JList.class, l -> true);
		run(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (device.equals(list.getModel().getElementAt(i).toString())) {
					list.setSelectedIndex(i);
				}
			}
		});
		click(button(chooser, "Select Audio Device"));
		waitFor(() -> chooser.isShowing() ? null : true);
	}

	private static void chooseFile(File file) throws Exception {
		JFileChooser chooser = waitFor(() -> {
			for (Window window : Window.getWindows()) {
				JFileChooser found = window.isShowing() ? one(window, JFileChooser.class, c -> true) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		});
		run(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	private static JDialog dialog(String title) throws Exception {
		return waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					return (JDialog) window;
				}
			}
			return null;
		});
	}

	private static AbstractButton button(Container root, String text) throws Exception {
		return waitFor(() -> one(root, AbstractButton.class, b -> text.equals(b.getText())));
	}

	/**
	 * The component whose tool tip starts with the text.
	 */
	private static JComponent tip(Container root, String toolTip) throws Exception {
		return waitFor(() -> one(root, JComponent.class, c -> c.getToolTipText() != null && c.getToolTipText().startsWith(toolTip)));
	}

	/**
	 * A button is clicked, any other component gets the click its mouse listeners wait for.
	 */
	private static void click(Component component) {
		if (component instanceof AbstractButton) {
			SwingUtilities.invokeLater(((AbstractButton) component)::doClick);
		} else {
			SwingUtilities.invokeLater(() -> component.dispatchEvent(
					new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
		}
	}

	/**
	 * A press or release at the component's left edge.
	 */
	private static void mouse(Component component, int id) throws Exception {
		run(() -> component.dispatchEvent(new MouseEvent(component, id, 0, 0, 0, component.getHeight() / 2, 1, false,
				MouseEvent.BUTTON1)));
	}

	private static <T> T one(Container root, Class<T> type, Predicate<T> test) throws Exception {
		List<T> found = all(root, type, test);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The showing components of the type under root, in the Swing tree's order.
	 */
	private static <T> List<T> all(Container root, Class<T> type, Predicate<T> test) throws Exception {
		List<T> found = new ArrayList<>();
		run(() -> collect(root, type, test, found));
		return found;
	}

	private static <T> void collect(Component component, Class<T> type, Predicate<T> test, List<T> found) {
		if (component.isShowing() && type.isInstance(component) && test.test(type.cast(component))) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, type, test, found);
			}
		}
	}

	private static void run(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/**
	 * Polls until the value is not null, for at most ten seconds.
	 */
	private static <T> T waitFor(Callable<T> value) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			T result = value.call();
			if (result != null) {
				return result;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
