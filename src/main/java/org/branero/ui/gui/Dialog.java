package org.branero.ui.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.ParallelGroup;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Abstract dialog creation class for own customized dialogs
 * <p>Subclasses supply the center component. The dialog is modal and
 * undecorated, and clicking a button sets the result. If the user earlier ticked "do not show
 * again", a stored choice can answer it without showing anything.
 */
public abstract class Dialog {
	private final Object caller;
	private final JButton enterButton;
	private final JButton escapeButton;
	private final String title;
	private final Collection<JButton> allButtons;
	private JButton resultButton;
	private JDialog dialog;
	private JFrame frame;
	private JCheckBox check;
	private JLabel titleLabel;
	private boolean disposedSuccessfully;
	private boolean hideShowMessageAgainCheckbox;
	private boolean closeManually;

	/**
	 * Return value for dialog with yes, no and cancel options.
	 */
	public enum YesNoCancel {
		Yes, No, Cancel;
	}

	/**
	 * Dialog constructor with button that is used as both, enter and escape button.
	 * This is the same as {@link #Dialog(Object, String, JButton, JButton, JButton...)}
	 * with the same two buttons as enter and escape buttons.
	 * @param caller Caller or parent of the dialog.
	 * @param title Title of the dialog.
	 * @param enterAndEscapeButton Single button used for both, enter and escape.
	 */
	public Dialog(Object caller, String title, JButton enterAndEscapeButton) {
		this(caller, title, enterAndEscapeButton, enterAndEscapeButton);
	}

	/**
	 * Create dialog.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param enterButton Button for enter.
	 * @param escapeButton Button for escape.
	 * @param additionalButtons Additional buttons, placed before the enter and escape buttons.
	 */
	public Dialog(Object caller, String title, JButton enterButton,
			JButton escapeButton, JButton... additionalButtons) {
		this.caller = caller;
		this.title = title;
		this.enterButton = enterButton;
		this.escapeButton = escapeButton;
		// Insertion order fixes the button order on screen and in mnemonic assignment: additional
		// buttons first, then enter, then escape. A button given twice appears only once.
		this.allButtons = new LinkedHashSet<JButton>();
		if (additionalButtons != null) {
			this.allButtons.addAll(Arrays.asList(additionalButtons));
		}
		this.allButtons.add(enterButton);
		this.allButtons.add(escapeButton);
	}

	/**
	 * Creates an dialog with Yes, No and Cancel options.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param text Question that should be answered by the user.
	 * @return Answer the user has given.
	 */
	public static YesNoCancel yesNoCancel(Object caller, String title, String text) {
		JButton yesButton = new JButton("Yes");
		JButton noButton = new JButton("No");
		JButton cancelButton = new JButton("Cancel");
		// Yes and Cancel also appear in the additional list, but the set drops the duplicates, so
		// the order on screen stays Yes, No, Cancel.
		JButton result = createMessageDialog(caller, title, text, yesButton, cancelButton, yesButton, noButton, cancelButton);
		if (result == yesButton) {
			return YesNoCancel.Yes;
		} else if (result == noButton) {
			return YesNoCancel.No;
		} else if (result == cancelButton) {
			return YesNoCancel.Cancel;
		} else {
			// Only reached if the result is none of the three buttons.
			throw new IllegalStateException();
		}
	}

	/**
	 * Shows a dialog with the contents of the given access relative class path and file name string.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param textFileClassPath Access relative class path and file name string of that contains the text that should be shown in the dialog.
	 * @param rows Minimum rows count.
	 * @param cols Minimum cols count.
	 * @param closeButtonName Button name for the close or escape button.
	 * @throws IOException Thrown when the text file cannot be opened.
	 */
	public static void showTextFromFileDialog(final Object caller, final String title, final String textFileClassPath,
			final int rows, final int cols, String closeButtonName) throws IOException {
		// The path resolves relative to the caller's class. A missing resource gives null, and the
		// reader constructor then throws NullPointerException, not IOException.
		InputStream is = caller.getClass().getResourceAsStream(textFileClassPath);
		StringBuilder sb = new StringBuilder();
		String line;
		String linesep = System.getProperty("line.separator");
		// Reads with the platform default charset. Closing the reader also closes the resource
		// stream, after a read error too.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			while ((line = br.readLine()) != null) {
				// Every line, the last one included, ends with the system line separator.
				sb.append(line).append(linesep);
			}
		}
		showTextDialog(caller, title, sb.toString(), rows, cols, closeButtonName);
	}

	/**
	 * Shows a dialog with the given text string.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param text Text that should be shown in the dialog.
	 * @param rows Minimum rows count.
	 * @param cols Minimum cols count.
	 * @param closeButtonName Button name for the close or escape button.
	 */
	public static void showTextDialog(Object caller, String title, final String text,
			final int rows, final int cols, String closeButtonName) {
		JButton closeButton = new JButton(closeButtonName);
		Dialog dialog = new Dialog(caller, title, closeButton) {
			@Override
			protected JComponent createContentComponent() {
				JTextArea area = new JTextArea(rows, cols);
				area.setEditable(false);
				area.setText(text);
				area.setCaretPosition(0);
				return CommonComponentFactory.createScrollPane(area);
			}
		};
		dialog.setHideShowMessageAgainCheckbox(true);
		dialog.open();
	}

	/**
	 * Creates a dialog with the message text of the given {@link Throwable} object
	 * and a "Close" button.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param e Throwable whose message should be shown in the dialog.
	 */
	public static void message(Object caller, String title, Throwable e) {
		message(caller, title, e.getMessage());
	}

	/**
	 * Creates a dialog with the given text and a "Close" button.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param text Text that should be shown in the dialog.
	 */
	public static void message(Object caller, String title, String text) {
		JButton closeButton = new JButton("Close");
		createMessageDialog(caller, title, text, closeButton, closeButton);
	}

	/**
	 * Creates a dialog with the message text of the given {@link Throwable} object
	 * and a "Close" button. The dialog is shown on the event dispatch thread.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param ex Throwable whose message should be shown in the dialog.
	 */
	public static void asyncMessage(final Object caller, final String title, final Throwable ex) {
		try {
			// Blocks the calling thread until the dialog closes. Calling this from the event
			// dispatch thread makes invokeAndWait throw an Error.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					message(caller, title, ex);
				}
			});
		} catch (InterruptedException e) {
			// The interruption is only printed, and the caller goes on as if the dialog had
			// closed.
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a dialog with the given text and a "Close" button.
	 * The dialog is shown on the event dispatch thread.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param message Text that should be shown in the dialog.
	 */
	public static void asyncMessage(final Object caller, final String title, final String message) {
		try {
			// Blocks like the Throwable variant, and the same event-dispatch-thread rule applies.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					message(caller, title, message);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dialog with text and OK and Cancel buttons.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param text Text around the buttons.
	 * @return True if the user pressed the OK button. False if cancel.
	 */
	public static boolean okCancel(Object caller, String title, String text) {
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		return createMessageDialog(caller, title, text, okButton, cancelButton) == okButton;
	}

	/**
	 * Displays a message dialog.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param text Text of the message that should be displayed.
	 * @param enterButton Enter button.
	 * @param escapeButton Escape button.
	 * @param buttons Additional buttons.
	 * @return Pressed button.
	 */
	private static JButton createMessageDialog(Object caller, String title,
			final String text, JButton enterButton,
			JButton escapeButton, JButton... buttons) {
		// The passed buttons are reused as they are, so the caller can compare the result with its
		// own button references.
		Dialog dialog = new Dialog(caller, title, enterButton, escapeButton, buttons) {
			@Override
			protected JComponent createContentComponent() {
				// The text goes into HTML unescaped, so markup in it is rendered. The 300px body
				// width wraps long messages.
				return new JLabel("<html><body style='width:300px;'>" + text + "</body></html>");
			}
		};
		dialog.open();
		return dialog.getResultButton();
	}

	/**
	 * Dialog with a component in the center, the given button and a Cancel button.
	 * This function blocks until the user has clicked one of the buttons.
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @param contentComponent Component in the center of the dialog.
	 * @param button Return value true if this button is pressed.
	 * @return True if the presed button was the given button. False for antother button.
	 */
	public static boolean isButtonPressed(Object caller, String title,
			final JComponent contentComponent, JButton button) {
		// The checkbox is hidden here, so the choice is never stored.
		Dialog dialog = new Dialog(caller, title, button, new JButton("Cancel")) {
			@Override
			protected JComponent createContentComponent() {
				return contentComponent;
			}
		};
		dialog.setHideShowMessageAgainCheckbox(true);
		dialog.open();
		return button.equals(dialog.getResultButton());
	}

	/**
	 * Create the content component that is in the center of the dialog.
	 * @return Created content component.
	 */
	protected abstract JComponent createContentComponent();

	/**
	 * Initializes the content of the dialog.
	 */
	private void init() {
		// search for free mnemonics
		Collection<Character> givenMnemonics = new HashSet<Character>();
		// Each button gets the first character of its text that no earlier button took. A button
		// whose characters are all taken gets no mnemonic. Example: "Yes", "No", "Cancel" gives Y,
		// N, C.
		for (JButton button : allButtons) {
			String text = button.getText();
			for (char c : text.toCharArray()) {
				if (!givenMnemonics.contains(c)) {
					button.setMnemonic(c);
					givenMnemonics.add(c);
					break;
				}
			}
		}

		frame = findFrame(caller);
		// A modal dialog, so setVisible(true) in open() blocks until it is hidden.
		dialog = new JDialog(frame, title, true);

		// add component move listener
		ComponentMoveMouseAdapter moveAdapter = new ComponentMoveMouseAdapter(dialog);
		dialog.addMouseListener(moveAdapter);
		dialog.addMouseMotionListener(moveAdapter);

		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// requesting dialog focus ensures that dialog listeners are notified
				dialog.requestFocus();
			}
		});

		// key listener
		KeyAdapter keyListener = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				int keyCode = e.getKeyCode();
				switch (keyCode) {
				// Space triggers only at dialog level. The checkbox listener handles only Enter
				// and Escape, so Space still toggles the checkbox.
				case KeyEvent.VK_ENTER:
				case KeyEvent.VK_SPACE:
					enterButton.doClick();
					break;
				case KeyEvent.VK_ESCAPE:
					escapeButton.doClick();
					break;
				}
			}
		};
		dialog.addKeyListener(keyListener);

		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window counts as choosing escape.
				escapeButton.doClick();
			}
		});

		// create background and set as content pane
		JComponent contentPane = CommonComponentFactory.createDialogBackgroundComponent();
		dialog.setContentPane(contentPane);

		titleLabel = new JLabel(title);
		titleLabel.setFocusable(false);

		// Always created, even when hidden. open() reads its state, and a hidden box is never
		// selected.
		check = new LightEmittingDiodeCheckBox("Do not show this message again in future.");
		check.setOpaque(false);
		check.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				int keyCode = e.getKeyCode();
				switch (keyCode) {
				case KeyEvent.VK_ENTER:
					enterButton.doClick(); break;
				case KeyEvent.VK_ESCAPE:
					escapeButton.doClick(); break;
				}
			}
		});

		// content pane (background)
		GroupLayout layout = new GroupLayout(contentPane);
		contentPane.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);

		ParallelGroup hGroup = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
		JComponent contentComponent = createContentComponent();
		layout.setHorizontalGroup(hGroup
				.addComponent(titleLabel, GroupLayout.Alignment.LEADING)
				.addComponent(contentComponent, GroupLayout.Alignment.LEADING)
		);

		SequentialGroup vGroup = layout.createSequentialGroup();
		layout.setVerticalGroup(vGroup
				.addComponent(titleLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(contentComponent)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED));

		// The checkbox row sits between the content and the buttons, and only when not hidden.
		if (!hideShowMessageAgainCheckbox) {
			hGroup.addComponent(check, GroupLayout.Alignment.LEADING);
			vGroup.addComponent(check)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED);
		}

		SequentialGroup hButtonGroup = layout.createSequentialGroup();
		hGroup.addGroup(hButtonGroup);
		ParallelGroup vButtonGroup = layout.createParallelGroup();
		vGroup.addGroup(vButtonGroup);

		// The result defaults to escape, so any close that does not pass through a button reports
		// escape.
		resultButton = escapeButton;
		for (final JButton button : allButtons) {
			hButtonGroup.addComponent(button);
			vButtonGroup.addComponent(button);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					resultButton = button;
					// With closeManually set, a click only records the result and the owner must
					// call close(). The visibility check stops a second close while already
					// hidden.
					if (!closeManually && dialog.isVisible()) {
						close();
					}
				}
			});
		}

		// All buttons get the size of the largest one.
		layout.linkSize(allButtons.toArray(new JButton[0]));

		// There is no title bar; the title label and the mouse move adapter stand in for it.
		dialog.setUndecorated(true);
		dialog.pack();

		dialog.setLocationRelativeTo(frame);
	}

	/**
	 * Opens the dialog and blocks until the user has closed the dialog.
	 */
	public void open() {
		// A stored choice answers the dialog without building or showing it. In that case the
		// dialog field stays null.
		JButton defaultResult = findDefaultResult(caller, title);
		if (defaultResult != null) {
			resultButton = defaultResult;
			return;
		}

		if (dialog == null) {
			init();
		}

		// make visible / open
		dialog.setVisible(true);

		// user has closed the dialog

		// store dialog result (if checkbox is selected)
		if (check.isSelected() && (enterButton == escapeButton || resultButton != escapeButton)) {
			GuiSettings guiSettings = GuiSettings.getInstance();
			guiSettings.getDialogResults().add(createDefaultDialogResult(caller, title, resultButton));
			guiSettings.store();
		}

		// Reached only after the modal setVisible has returned. The watcher thread in close()
		// checks this flag.
		disposedSuccessfully = true;
	}

	/**
	 * @return If the dialog is already open, this returns true, otherwise false.
	 */
	public boolean isOpen() {
		return dialog != null && dialog.isVisible();
	}

	/**
	 * Closes an opened dialog.
	 */
	public void close() {
		// Calling this again, or before the dialog is shown or built, does nothing.
		if (dialog == null || !dialog.isVisible()) {
			return;
		}

		dialog.setVisible(false);
		dialog.dispose();

		// Watcher: after about 5 seconds it throws in its own thread if open() has not passed
		// setVisible by then.
		new Thread() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				while (System.currentTimeMillis() - start < 5000) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!disposedSuccessfully) {
					throw new IllegalStateException("The dialog '" + title
							+ "' did not dispose regularly. "
							+ "The async message dialog should be used here.");
				}
			}
		}.start();
	}

	/**
	 * @param caller Caller or parent of the dialog.
	 * @param title Dialog title.
	 * @return Returns the button that should be automatically pressed.
	 * If there are checkbox selections of the message dialog that are equal to the given caller, title
	 * and button text, this is <code>defaultResult</code>, otherwise <code>null</code>.
	 */
	private JButton findDefaultResult(Object caller, String title) {
		GuiSettings guiSettings = GuiSettings.getInstance();
		for (JButton button : allButtons) {
			// The first button in display order with a stored entry wins.
			if (guiSettings.getDialogResults().contains(createDefaultDialogResult(caller, title, button))) {
				return button;
			}
		}
		return null;
	}

	/**
	 * @return nicelike formatted default dialog result string, e.g.
	 * <code>JFileChooserWelcome_Unzip_a_ski-jump_audio_package.</code>
	 */
	private static GuiSettingsDialogResult createDefaultDialogResult(Object caller, String title, JButton button) {
		// Example: caller class Foo, title "Save all", button "OK" gives "FooSave_allOK". trim
		// only affects the two ends.
		String resultString = caller.getClass().getSimpleName() + title + button.getText();
		resultString = resultString.trim().replace(' ', '_');
		return new GuiSettingsDialogResult(resultString);
	}

	/**
	 * @param parent Parent of the dialog.
	 * @return Frame that is the parent of the given object, or a new frame
	 * with the stored window bounds if there is none.
	 */
	public static JFrame findFrame(Object parent) {
		// Walks up the parent chain. A component with no JFrame ancestor ends at a null parent and
		// falls through to the last branch.
		if (parent instanceof JFrame) {
			return (JFrame) parent;
		} else if(parent instanceof Component) {
			return findFrame(((Component) parent).getParent());
		} else {
			// A new, never shown frame at the stored window bounds, so the dialog is centered
			// where the main window was last placed.
			JFrame dummy = new JFrame();
			dummy.setBounds(GuiSettings.getInstance().getWindowBounds());
			return dummy;
		}
	}

	/**
	 * Null until open() or getDialog() has run; afterwards the escape button or the chosen button.
	 */
	public JButton getResultButton() {
		return resultButton;
	}

	public JDialog getDialog() {
		if (dialog == null) {
			// Builds the dialog on first access. After that, setHideShowMessageAgainCheckbox no
			// longer changes the layout.
			init();
		}
		return dialog;
	}

	public boolean isHideShowMessageAgainCheckbox() {
		return hideShowMessageAgainCheckbox;
	}

	public void setHideShowMessageAgainCheckbox(
			boolean hideShowMessageAgainCheckbox) {
		this.hideShowMessageAgainCheckbox = hideShowMessageAgainCheckbox;
	}

	public boolean isCloseManually() {
		return closeManually;
	}

	public void setCloseManually(boolean closeManually) {
		this.closeManually = closeManually;
	}
}
