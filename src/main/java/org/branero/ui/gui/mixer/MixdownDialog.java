/*
 * Dialog that collects a mixdown target file plus a start and end position, validates them as the
 * user types, and runs the project mixdown on a background thread with a progress bar. The
 * constructor builds the components, fills in defaults, wires listeners, lays them out and opens
 * the wrapping Dialog, in that order. Each position is shown twice, as mm:ss and as frames. The
 * two push flags record which form the user edited last, and the validators copy a valid value
 * only from that side to the other. Errors are attached per field with putNotification and read
 * back with hasNotification, which come from NotificationDialog like applyButton,
 * notificationLabel and caller.
 */
package org.branero.ui.gui.mixer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.branero.model.AudioProject;
import org.branero.model.ObjectStore;
import org.branero.ui.ProjectMixdown;
import org.branero.ui.ProjectMixdownListener;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;
import org.branero.ui.gui.ImageButtonComponent;
import org.branero.ui.gui.NotificationDialog;

public class MixdownDialog extends NotificationDialog {

    private final AudioProject audioProject;
    /**
     * Runs the mixdown and reports progress through the listener registered in registerListeners.
     */
    private final ProjectMixdown projectMixdown;
    /**
     * Decides which file names count as a supported mixdown type. The chooser, validateFileName
     * and createMixdown all use it.
     */
    private final FileFilter fileFilter;

    private JPanel mainPanel;
    private JLabel fileNameLabel;
    private JTextField fileNameField;
    private JComponent fileNameSearchButton;
    private JLabel startLabel;
    private JTextField startTimeField;
    private JLabel startTimeLabel;
    private JTextField startFramesField;
    private JLabel startFramesLabel;
    private JLabel endLabel;
    private JTextField endTimeField;
    private JLabel endTimeLabel;
    private JTextField endFramesField;
    private JLabel endFramesLabel;
    private JButton closeButton;
    private JButton cancelButton;
    private JProgressBar progressBar;
    /**
     * Wrapper window that shows mainPanel; the Close button closes it.
     */
    private Dialog dialog;

    /**
     * True when the start time field was typed in last, so time drives frames; false when the
     * start frames field was typed in last.
     */
    private boolean pushStartTimeToFramesField;
    /**
     * Same as pushStartTimeToFramesField, for the end position.
     */
    private boolean pushEndTimeToFramesField;

    public MixdownDialog(Object caller, AudioProject audioProject) {
        super(caller);
        this.audioProject = audioProject;
        this.projectMixdown = new ProjectMixdown(audioProject);
        this.fileFilter = ProjectMixdown.createFileFilter();
        init();
    }

    /**
     * The order matters. Components must exist before values are set. Listeners are added after
     * the initial values, so those settings trigger no validation. The layout must fill mainPanel
     * before the Dialog shows it.
     */
    protected void init() {
        initComponents();
        initValues();
        registerListeners();
        createLayout();

        dialog = new Dialog(caller, "Create Project Mixdown", applyButton, closeButton, applyButton, cancelButton, closeButton) {
            @Override
            protected JComponent createContentComponent() {
                return mainPanel;
            }
        };
        dialog.setCloseManually(true);
        dialog.setHideShowMessageAgainCheckbox(true);
        dialog.open();
    }

    private void initComponents() {
        mainPanel = new JPanel();
        mainPanel.setOpaque(false);
        applyButton = new JButton("Create Mixdown");
        closeButton = new JButton("Close");
        cancelButton = new JButton("Cancel");
        // Enabled only while a mixdown runs; the mixdown listener toggles it.
        cancelButton.setEnabled(false);
        fileNameLabel = new JLabel("Mixdown File:");
        fileNameField = new JTextField(30);
        fileNameSearchButton = new ImageButtonComponent("org/branero/ui/gui/open-directory.png");
        startLabel = new JLabel("Start Position:");
        startTimeField = new JTextField(5);
        startTimeField.setName("Start Position Time");
        startTimeLabel = new JLabel("mm:ss");
        startFramesField = new JTextField(8);
        startFramesLabel = new JLabel("frames");
        endLabel = new JLabel("End Position:");
        endTimeField = new JTextField(5);
        endTimeField.setName("End Position Time");
        endTimeLabel = new JLabel("mm:ss");
        endFramesField = new JTextField(8);
        endFramesLabel = new JLabel("frames");

        // The bar stays hidden until a mixdown starts, and createLayout still reserves its space.
        progressBar = new JProgressBar(0);
        progressBar.setVisible(false);
        progressBar.setStringPainted(true);
    }

    private void initValues() {
        // The default target comes from the project and from the file type used for the last
        // mixdown.
        fileNameField.setText(projectMixdown.createDefaultMixdownFile(GuiSettings.getInstance().getLastMixdownAudioFileFormatType()).getAbsolutePath());
        startTimeField.setText(formatTime(0));
        startFramesField.setText(String.valueOf(0));
        // By default the range covers the whole project, from zero to the project's length.
        endTimeField.setText(formatTime(audioProject.getSeconds()));
        endFramesField.setText(String.valueOf(audioProject.getMaxFrame()));
    }

    private void registerListeners() {
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closing also cancels any mixdown still in progress.
                projectMixdown.cancel();
                dialog.close();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel stops the mixdown but keeps the dialog open.
                projectMixdown.cancel();
            }
        });
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createMixdown();
            }
        });
        fileNameSearchButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String fileName = GuiSettings.getInstance().getLastOpenedFileName();
                // The chooser starts at the last opened file when one is recorded.
                JFileChooser jfc = fileName != null ? new JFileChooser(new File(fileName)) : new JFileChooser();
                jfc.setFileFilter(fileFilter);
                int status = jfc.showOpenDialog(null);
                if (status == JFileChooser.APPROVE_OPTION) {
                    File path = jfc.getSelectedFile();
                    // Setting the text fires the document listener, which validates the chosen
                    // name.
                    fileNameField.setText(path.getAbsolutePath());
                }
            }
        });
        projectMixdown.addProjectMixdownListener(new ProjectMixdownListener() {
            // Range of the current run, kept so that mixdownUpdated can compute a percentage.
            private long startFrame;
            private long predictedEndFrame;

            @Override
            public void mixdownStarted(File file, ProjectMixdown.AudioFileFormatType audioFileFormatType, long startFrame, long predictedEndFrame) {
                this.startFrame = startFrame;
                this.predictedEndFrame = predictedEndFrame;
                // The bar counts in frames, so its value can be set straight from currentFrame.
                progressBar.setMinimum((int) startFrame);
                progressBar.setMaximum((int) predictedEndFrame);
                progressBar.setVisible(true);
                applyButton.setEnabled(false);
                cancelButton.setEnabled(true);
            }

            @Override
            public void mixdownUpdated(long currentFrame) {
                // Integer percent of the range done. Multiplying by 100 before dividing keeps
                // precision: start 1000, predicted end 5000 and current 3000 give 100 * 2000 /
                // 4000 = 50.
                progressBar.setString("Creating Mixdown " + (100 * (currentFrame - startFrame) / (predictedEndFrame - startFrame)) + "%");
                progressBar.setValue((int) currentFrame);
            }

            @Override
            public void mixdownFinished(long endFrame) {
                progressBar.setString("Mixdown Finished");
                // Apply is enabled again for another run, while the bar stays visible with the
                // finished text.
                applyButton.setEnabled(true);
                cancelButton.setEnabled(false);
            }
        });
        fileNameField.getDocument().addDocumentListener(new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                validateFileName();
            }

            public void insertUpdate(DocumentEvent e) {
                validateFileName();
            }

            public void changedUpdate(DocumentEvent e) {
                validateFileName();
            }
        });
        // Frame edits go through the evaluate methods, which skip full validation when the text
        // was derived from the time field.
        startFramesField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                evaluateStartFramesField();
            }

            public void removeUpdate(DocumentEvent e) {
                evaluateStartFramesField();
            }

            public void changedUpdate(DocumentEvent e) {
                evaluateStartFramesField();
            }
        });
        endFramesField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                evaluateEndFramesField();
            }

            public void removeUpdate(DocumentEvent e) {
                evaluateEndFramesField();
            }

            public void changedUpdate(DocumentEvent e) {
                evaluateEndFramesField();
            }
        });

        // One validator checks both time fields together, because each field's bound depends on
        // the other.
        DocumentListener timeFieldsValidator = new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                validatePositionTimeFields();
            }

            public void insertUpdate(DocumentEvent e) {
                validatePositionTimeFields();
            }

            public void changedUpdate(DocumentEvent e) {
                validatePositionTimeFields();
            }
        };
        startTimeField.getDocument().addDocumentListener(timeFieldsValidator);
        endTimeField.getDocument().addDocumentListener(timeFieldsValidator);

        // remember which field was edited last, so the other representation follows it
        startTimeField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // A key press arrives before the typed character changes the document, so the flag
                // is already set when the document listener runs.
                pushStartTimeToFramesField = true;
            }
        });
        endTimeField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                pushEndTimeToFramesField = true;
            }
        });
        startFramesField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                pushStartTimeToFramesField = false;
            }
        });
        endFramesField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                pushEndTimeToFramesField = false;
            }
        });
    }

    private void createLayout() {
        GroupLayout layout = new GroupLayout(mainPanel);
        mainPanel.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        // Reserves the progress bar's space while it is hidden, so the dialog does not grow when a
        // mixdown starts.
        layout.setHonorsVisibility(progressBar, false);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(notificationLabel)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup()
                                .addComponent(fileNameLabel)
                                .addComponent(startLabel)
                                .addComponent(endLabel))
                        .addGroup(layout.createParallelGroup()
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(fileNameField)
                                        .addComponent(fileNameSearchButton))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(startTimeField)
                                        .addComponent(startTimeLabel)
                                        .addComponent(startFramesField)
                                        .addComponent(startFramesLabel))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(endTimeField)
                                        .addComponent(endTimeLabel)
                                        .addComponent(endFramesField)
                                        .addComponent(endFramesLabel))))
                .addComponent(progressBar)
        );
        // Each row aligns its labels and fields on a shared text baseline.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(notificationLabel)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(fileNameLabel)
                        .addComponent(fileNameField)
                        .addComponent(fileNameSearchButton))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(startLabel)
                        .addComponent(startTimeField)
                        .addComponent(startTimeLabel)
                        .addComponent(startFramesField)
                        .addComponent(startFramesLabel))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(endLabel)
                        .addComponent(endTimeField)
                        .addComponent(endTimeLabel)
                        .addComponent(endFramesField)
                        .addComponent(endFramesLabel))
                .addComponent(progressBar)
        );
    }

    private void createMixdown() {
        // Runs off the event thread, so the dialog stays responsive and Cancel can be pressed
        // during the mixdown.
        new Thread() {
            @Override
            public void run() {
                File file = new File(fileNameField.getText());
                try {
                    // Names the filter rejects are skipped here without a message, since
                    // validateFileName already flags them in the dialog.
                    if (fileFilter.accept(file)) {
                        ProjectMixdown.AudioFileFormatType type = ProjectMixdown.AudioFileFormatType.valueOf(file);
                        long start = getStartFrame();
                        long end = getEndFrame();
                        projectMixdown.createMixdown(file, type, start, end);
                        GuiSettings guiSettings = GuiSettings.getInstance();
                        // The type is remembered only after createMixdown returns normally, and
                        // initValues uses it as the default next time.
                        guiSettings.setLastMixdownAudioFileFormatType(type);
                        guiSettings.store();
                    }
                } catch (Throwable ex) {
                    // On any failure the partly written file is removed, or scheduled for removal
                    // at exit when it cannot be deleted now.
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                    ex.printStackTrace();
                    Dialog.message(caller, "Error while creating project mixdown", ex);
                }
            }
        }.start();
    }

    private void validateFileName() {
        // Clears the old message, then sets at most one: a new file with no writable parent, a
        // directory, or an unsupported type, checked in that order.
        putNotification(fileNameField, null);
        File file = new File(fileNameField.getText());
        if (!file.exists() && !ObjectStore.hasAnyWritableParentDirectory(file)) {
            putNotification(fileNameField, "The file can not be created because there is no writable parent directory.");
        } else if (file.isDirectory()) {
            putNotification(fileNameField, "The file name points to a directory.");
        } else if (!fileFilter.accept(file)) {
            putNotification(fileNameField, "The file name must be a type of " + fileFilter.getDescription());
        }
    }

    /**
     * Returns null and flags the field when the text is not a long, and callers treat null as
     * invalid.
     */
    private Long getStartFrame() {
        try {
            return Long.parseLong(startFramesField.getText());
        } catch (NumberFormatException e) {
            putNotification(startFramesField, "The start frame must be a numeric (integral) value greater or equal to zero.");
            return null;
        }
    }

    private Long getEndFrame() {
        try {
            return Long.parseLong(endFramesField.getText());
        } catch (NumberFormatException e) {
            putNotification(endFramesField, "The end frame must be a numeric (integral) value greater than zero.");
            return null;
        }
    }

    /**
     * When the time field drives, this frames text was just computed from it. So only a stale
     * message is cleared, instead of validating again and writing back to the time field.
     */
    private void evaluateStartFramesField() {
        if (pushStartTimeToFramesField) {
            putNotification(startFramesField, null);
        } else {
            validatePositionFramesFields();
        }
    }

    /**
     * Same as evaluateStartFramesField, for the end position.
     */
    private void evaluateEndFramesField() {
        if (pushEndTimeToFramesField) {
            putNotification(endFramesField, null);
        } else {
            validatePositionFramesFields();
        }
    }

    /**
     * Upper bounds apply only when maxFrame is positive. With maxFrame 48000, start 48000 fails
     * because it must be lower, while end 48000 passes because the end may equal the maximum.
     * Start 100 with end 100 fails because the start must be strictly lower than the end.
     */
    private void validatePositionFramesFields() {
        putNotification(startFramesField, null);
        putNotification(endFramesField, null);

        Long startPositionFrames = getStartFrame();
        Long endPositionFrames = getEndFrame();
        long maxFrame = audioProject.getMaxFrame();

        if (startPositionFrames != null && maxFrame > 0 && startPositionFrames >= maxFrame) {
            putNotification(startFramesField, "The start frame must be lower than " + maxFrame + ".");
        }
        if (startPositionFrames == null || startPositionFrames < 0) {
            putNotification(startFramesField, "The start frame must be greater or equal to zero.");
        }
        if (endPositionFrames != null && maxFrame > 0 && endPositionFrames > maxFrame) {
            putNotification(endFramesField, "The end frame must be lower or equal to " + maxFrame + ".");
        }
        if (endPositionFrames == null || endPositionFrames <= 0) {
            putNotification(endFramesField, "The end frame must be greater than zero.");
        }
        if (startPositionFrames != null && endPositionFrames != null && startPositionFrames >= endPositionFrames) {
            putNotification(startFramesField, "The start frame must be lower than the end frame.");
        }

        // Only a fully valid pair updates the time fields, and only on the side the frames field
        // drives. That update re-enters validatePositionTimeFields, which then writes no frames
        // back because its push flag is false.
        boolean hasErrors = hasNotification(startFramesField) || hasNotification(endFramesField);
        if (!hasErrors) {
            if (!pushStartTimeToFramesField && startPositionFrames != null) {
                startTimeField.setText(formatTime(audioProject.toSeconds(startPositionFrames)));
            }
            if (!pushEndTimeToFramesField && endPositionFrames != null) {
                endTimeField.setText(formatTime(audioProject.toSeconds(endPositionFrames)));
            }
        }
    }

    /**
     * Mirrors the frames validation in whole seconds, except that the upper bounds are always
     * checked against the project length.
     */
    private void validatePositionTimeFields() {
        putNotification(startTimeField, null);
        Long startSeconds = parseTime(startTimeField.getText().trim());
        if (startSeconds == null) {
            putNotification(startTimeField, "The start time must be in format mm:ss (minutes and seconds)");
        }
        putNotification(endTimeField, null);
        Long endSeconds = parseTime(endTimeField.getText().trim());
        if (endSeconds == null) {
            putNotification(endTimeField, "The end time must be in format mm:ss (minutes and seconds)");
        }
        long maxSeconds = audioProject.getSeconds();
        if (startSeconds != null && startSeconds < 0) {
            putNotification(startTimeField, "The start time must be greater or equal to " + formatTime(0) + ".");
        }
        if (startSeconds != null && startSeconds >= maxSeconds) {
            putNotification(startTimeField, "The start time must be lower than " + formatTime(maxSeconds) + ".");
        }
        if (endSeconds != null && endSeconds <= 0) {
            putNotification(endTimeField, "The end time must be greater than " + formatTime(0) + ".");
        }
        if (endSeconds != null && endSeconds > maxSeconds) {
            putNotification(endTimeField, "The end time must be lower or equal to " + formatTime(maxSeconds) + ".");
        }
        if (startSeconds != null && endSeconds != null && startSeconds >= endSeconds) {
            putNotification(startTimeField, "The start time must be lower than the end time.");
        }

        // Frames are written only from a valid pair, and only for the side whose time field was
        // typed in last.
        boolean hasErrors = hasNotification(startTimeField) || hasNotification(endTimeField);
        if (!hasErrors) {
            if (pushStartTimeToFramesField && startSeconds != null) {
                startFramesField.setText(String.valueOf(audioProject.toFrames(startSeconds.longValue())));
            }
            if (pushEndTimeToFramesField && endSeconds != null) {
                endFramesField.setText(String.valueOf(audioProject.toFrames(endSeconds.longValue())));
            }
        }
    }

    /**
     * Zero-pads both parts to two digits, so 125 gives 02:05. Minutes are not capped, so 6000
     * gives 100:00.
     */
    private static String formatTime(long seconds) {
        long min = seconds / 60;
        long sec = seconds % 60;
        return (min < 10 ? "0" : "") + min + ':' + (sec < 10 ? "0" : "") + sec;
    }

    /**
     * Accepts exactly two digits on each side of the colon, with seconds below 60. So 02:05 gives
     * 125, while 2:05 or 01:75 give null.
     */
    private static Long parseTime(String time) {
        Pattern p = Pattern.compile("^(\\d\\d):(\\d\\d)$");
        Matcher m = p.matcher(time);
        if (m.matches()) {
            long min = Long.parseLong(m.group(1));
            long sec = Long.parseLong(m.group(2));
            if (sec >= 60) {
                return null;
            }
            return min * 60 + sec;
        } else {
            return null;
        }
    }

    /**
     * Opens the dialog on a project loaded from a local test path, then exits the process once the
     * constructor returns.
     */
    public static void main(String[] args) throws Exception {
        GuiSettings.getInstance().initializeUIManager();
        new MixdownDialog(new Object(), AudioProject.load(new File("testproject/testproject.audio")));
        System.exit(0);
    }


}
