/*
 * Shows one dialog per audio project that draws each file of the active file sequence of every
 * enabled track with a recording device as a bar scaled to the project length, with trash and
 * up/down icons for deleting or reordering files. getInstance hands out the dialog from a static
 * map, and the listeners registered in the constructor call update, which resizes and repaints the
 * panel. paint, getAudioFileCount and mouseClicked walk the tracks and files in the same order, so
 * a clicked row is the file drawn there. Hiding the dialog or closing the project removes its map
 * entry, saves its bounds and disposes it.
 */
package org.branero.devices.recording;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.branero.model.AudioProject;
import org.branero.model.AudioProjectAdapter;
import org.branero.model.AudioProjectLifecycleAdapter;
import org.branero.model.AudioTrack;
import org.branero.model.SourceAudioDevice;
import org.branero.ui.gui.BackgroundImageComponent;
import org.branero.ui.gui.CommonComponentFactory;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.GuiSettings;

public class FileSequenceDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Maps each project to its dialog. It is created on first use by
     * getFileSequenceDialogInstances and filled only by getInstance.
     */
    private static Map<AudioProject, FileSequenceDialog> projectToDialogInstancesMap;
    /**
     * Pixel gap between the panel's right edge and the trash icon; it is also the left margin of
     * each row's label.
     */
    private static final int symbolPadding = 5;
    private final AudioProject project;
    private FileSequencePanel panel;
    private RecordingSettings settings;
    private GuiSettings guiSettings;
    private JScrollPane scroll;
    private Image trashImage;
    private Image triangleUpImage;
    private Image triangleDownImage;
    /**
     * Half the trash icon's height, used to centre icons in a row. The triangle icons are placed
     * and hit-tested with these trash-icon measurements too.
     */
    private int imageHeightHalf;
    private int imageWidth;

    /**
     * Reached only through getInstance. The settings must be read before initGui, which restores
     * the bounds from them, and initGui must run before registerListeners, which attaches a mouse
     * listener to the panel it creates.
     */
    private FileSequenceDialog(AudioProject project) {
        this.project = project;
        setTitle("File sequences");
        this.settings = RecordingSettings.getInstance();
        this.guiSettings = GuiSettings.getInstance();
        initGui();
        registerListeners();
    }

    private void initGui() {
        int x = this.settings.getFileSequenceDialogLocationX();
        int y = this.settings.getFileSequenceDialogLocationY();
        int width = this.settings.getFileSequenceDialogWidth();
        int height = this.settings.getFileSequenceDialogHeight();
        // Restores the bounds that storeSettings saved when an earlier dialog was hidden or its
        // project closed.
        setBounds(x, y, width, height);
        this.panel = new FileSequencePanel();
        this.panel.setOpaque(false);
        JComponent contentPane = CommonComponentFactory.createDialogBackgroundComponent();
        contentPane.setLayout(new BorderLayout());
        this.scroll = CommonComponentFactory.createScrollPane(panel);
        contentPane.add(scroll, BorderLayout.CENTER);
        setContentPane(contentPane);
        this.trashImage = BackgroundImageComponent
                .readIcon("org/branero/devices/recording/trash-item.png").getImage();
        this.imageHeightHalf = this.trashImage.getHeight(null) / 2;
        this.imageWidth = this.trashImage.getWidth(null);
        this.triangleUpImage = BackgroundImageComponent.readIcon("org/branero/ui/gui/triangleup-item.png")
                .getImage();
        this.triangleDownImage = BackgroundImageComponent.readIcon(
                "org/branero/ui/gui/triangledown-item.png").getImage();
        // Must come after the scroll pane exists, because update reads its horizontal scroll bar
        // height.
        update();
    }

    private void update() {
        // Allows two font heights per file, less the horizontal scroll bar height. For example, 6
        // files with font size 12 and a 15 px bar give 6 * 12 * 2 - 15 = 129 px. The width is
        // fixed at 450.
        int preferredHeight = getAudioFileCount() * guiSettings.getFontSize() * 2
                - this.scroll.getHorizontalScrollBar().getHeight();
        this.panel.setPreferredSize(new Dimension(450, preferredHeight));
        this.panel.repaint();
    }

    class FileSequencePanel extends JPanel {
        private static final long serialVersionUID = 1L;

        @Override
        public void paint(Graphics g) {
            int panelWidth = getWidth();
            int heightPerFile = getHeightPerFile();
            // Row layout: the bar is a quarter of the row shorter than the row and is centred in
            // it. With a 24 px row, dyRect is 6, the bar starts 3 px down and is 18 px high, and
            // with font size 12 the text baseline sits at 12 + 4 = 16.
            int dyRect = heightPerFile / 4;
            int dyRectHalf = dyRect / 2;
            int rectHeight = heightPerFile - dyRect;
            int fontSize = guiSettings.getFontSize();
            int heightPerFileHalf = heightPerFile / 2;
            int dyText = heightPerFileHalf + fontSize / 3;
            int y = 0;
            // At least 1, so that a project without audio yet (length 0) is drawn, not divided by.
            long maxFrame = Math.max(1, project.getMaxFrame());
            Collection<AudioTrack> audioTracks = project.getEnabledAudioTracks();
            for (AudioTrack audioTrack : audioTracks) {
                SourceAudioDevice sourceAudioDevice = audioTrack.getSourceAudioDevice();
                if (sourceAudioDevice instanceof RecordingAudioDevice) {
                    RecordingAudioDevice device = (RecordingAudioDevice) sourceAudioDevice;
                    AudioFileSequence activeAudioFileSequence = device.getActiveAudioFileSequence();
                    if (activeAudioFileSequence != null) {
                        Collection<AudioFile> audioFiles = activeAudioFileSequence.getAudioFiles();
                        int fileCount = audioFiles.size();
                        int fileNumber = 0;
                        for (AudioFile audioFile : audioFiles) {
                            fileNumber++;
                            long frameOffset = audioFile.getFrameOffset();
                            // Multiplies in long before dividing, so large frame counts keep their
                            // precision. For example, offset 44100 and length 88200 in a project
                            // of 441000 frames on a 450 px panel give x = 45 and width = 90.
                            int x = (int) (frameOffset * panelWidth / maxFrame);
                            long frameLength = audioFile.getFrameLength();
                            int width = (int) (frameLength * panelWidth / maxFrame);
                            g.setColor(guiSettings.getLightBackgroundColor());
                            g.fillRect(x, y + dyRectHalf, width, rectHeight);
                            g.setColor(guiSettings.getForegroundColor());
                            g.drawString("Track " + audioTrack.getNumber() + " - " + audioFile.toString(),
                                    symbolPadding, y + dyText);
                            int imageY = y + heightPerFileHalf - imageHeightHalf;
                            // Icons are right-aligned: trash at the edge, the down arrow one icon
                            // width to its left and the up arrow two. The last file of a sequence
                            // has no down arrow and the first has no up arrow.
                            g.drawImage(trashImage, panelWidth - 1 * imageWidth - symbolPadding, imageY, null);
                            if (fileNumber < fileCount) {
                                g.drawImage(triangleDownImage, panelWidth - 2 * imageWidth - symbolPadding,
                                        imageY, null);
                            }
                            if (fileNumber > 1) {
                                g.drawImage(triangleUpImage, panelWidth - 3 * imageWidth - symbolPadding,
                                        imageY, null);
                            }
                            // y advances once per file, not per track, so rows form the single
                            // flat list that getAudioFileCount counts.
                            y += heightPerFile;
                        }
                    }
                }
            }
            // Draws the playback position as a vertical line across the whole panel in the last
            // colour set, which is the foreground colour whenever any file was drawn.
            long framePosition = project.getFramePosition();
            int rulerX = (int) (framePosition * panelWidth / maxFrame);
            g.drawLine(rulerX, 0, rulerX, getHeight());
        }
    }

    /**
     * Counts exactly the files paint draws: enabled tracks with a recording device and an active
     * sequence. The row heights in paint and mouseClicked rely on this staying in step.
     */
    private int getAudioFileCount() {
        int audioFileCount = 0;
        Collection<AudioTrack> audioTracks = project.getEnabledAudioTracks();
        for (AudioTrack audioTrack : audioTracks) {
            SourceAudioDevice sourceAudioDevice = audioTrack.getSourceAudioDevice();
            if (sourceAudioDevice instanceof RecordingAudioDevice) {
                RecordingAudioDevice device = (RecordingAudioDevice) sourceAudioDevice;
                AudioFileSequence activeAudioFileSequence = device.getActiveAudioFileSequence();
                if (activeAudioFileSequence != null) {
                    Collection<AudioFile> audioFiles = activeAudioFileSequence.getAudioFiles();
                    audioFileCount += audioFiles.size();
                }
            }
        }
        return audioFileCount;
    }

    /**
     * Splits the panel's current height evenly among the files, so rows shrink as files are added.
     * For example, 120 px and 5 files give 24 px per row. With no files it returns the whole
     * height, so callers never divide by zero.
     */
    private int getHeightPerFile() {
        int panelHeight = this.panel.getHeight();
        int audioFileCount = getAudioFileCount();
        if (audioFileCount > 0) {
            return panelHeight / audioFileCount;
        } else {
            return panelHeight;
        }
    }

    private void registerListeners() {
        // Every device event only calls update, which resizes the panel and repaints it from the
        // current model.
        RecordingAudioDeviceListener deviceListener = new RecordingAudioDeviceAdapter() {
            @Override
            public void audioFileSequenceActivated(AudioFileSequence sequence) {
                update();
            }

            @Override
            public void audioFileSequenceAdded(AudioFileSequence sequence) {
                update();
            }

            @Override
            public void audioFileSequenceRemoved(AudioFileSequence sequence) {
                update();
            }

            @Override
            public void audioFileSequenceUpdated(AudioFileSequence sequence) {
                update();
            }

            @Override
            public void audioFileFrameOffsetChanged(AudioFile audioFile, long newFrameOffset, long oldFrameOffset) {
                update();
            }

            @Override
            public void newAudioFileAdded(AudioFile audioFile) {
                update();
            }

            @Override
            public void audioFileDeleted(AudioFile audioFile) {
                update();
            }

            @Override
            public void audioFileSequenceDeleted(AudioFileSequence sequence) {
                update();
            }
        };
        // The device listener goes on the recording device of every track, disabled ones included,
        // although only enabled tracks are drawn.
        Collection<AudioTrack> audioTracks = project.getAudioTracks();
        for (AudioTrack audioTrack : audioTracks) {
            SourceAudioDevice sourceAudioDevice = audioTrack.getSourceAudioDevice();
            if (sourceAudioDevice instanceof RecordingAudioDevice) {
                RecordingAudioDevice device = (RecordingAudioDevice) sourceAudioDevice;
                device.addRecordingAudioDeviceListener(deviceListener);
            }
        }
        final AudioProjectAdapter projectListener = new AudioProjectAdapter() {
            @Override
            public void audioTrackAdded(AudioTrack track) {
                update();
            }

            @Override
            public void audioTrackRemoved(AudioTrack track) {
                update();
            }

            @Override
            public void audioProjectFrameLengthChanged() {
                update();
            }

            // Position changes repaint so the ruler line follows playback.
            @Override
            public void audioProjectFramePositionChanged(long oldValue, long newValue) throws IOException {
                update();
            }

            @Override
            public void audioTrackMoved(AudioTrack track) {
                update();
            }
        };
        project.addAudioProjectChangeListener(projectListener);
        final AudioProjectLifecycleAdapter lifecycleListener = new AudioProjectLifecycleAdapter() {
            @Override
            public void audioProjectClosed(AudioProject audioProject) {
                // Removing the entry first means a later getInstance for the same project builds a
                // fresh dialog instead of returning this disposed one.
                getFileSequenceDialogInstances().remove(audioProject);
                storeSettings();
                dispose();
            }
        };
        project.addAudioProjectLifecycleListener(lifecycleListener);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                // After hiding, the next getInstance call for this project builds a new dialog;
                // the bounds are saved so it opens in the same place. This one is not shown again,
                // so it lets go of its listeners and is disposed.
                getFileSequenceDialogInstances().remove(project);
                storeSettings();
                for (AudioTrack audioTrack : project.getAudioTracks()) {
                    if (audioTrack.getSourceAudioDevice() instanceof RecordingAudioDevice) {
                        ((RecordingAudioDevice) audioTrack.getSourceAudioDevice()).removeRecordingAudioDeviceListener(deviceListener);
                    }
                }
                project.removeAudioProjectChangeListener(projectListener);
                project.removeAudioProjectLifecycleListener(lifecycleListener);
                dispose();
            }
        });
        // Turns a click into a row index and tests it against the icon boxes at the same positions
        // paint uses.
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int panelWidth = panel.getWidth();
                int clickedY = e.getY();
                int heightPerFile = getHeightPerFile();
                int heightPerFileHalf = heightPerFile / 2;
                // Integer division picks the row. For example, with 24 px rows a click at y = 53
                // selects row 2, the third file in the flat list.
                int clickedIndex = clickedY / heightPerFile;
                int index = 0;
                int trashX = panelWidth - 1 * imageWidth - symbolPadding;
                int triangleDownX = panelWidth - 2 * imageWidth - symbolPadding;
                int triangleUpX = panelWidth - 3 * imageWidth - symbolPadding;
                Collection<AudioTrack> audioTracks = project.getEnabledAudioTracks();
                for (AudioTrack audioTrack : audioTracks) {
                    SourceAudioDevice sourceAudioDevice = audioTrack.getSourceAudioDevice();
                    if (sourceAudioDevice instanceof RecordingAudioDevice) {
                        RecordingAudioDevice device = (RecordingAudioDevice) sourceAudioDevice;
                        AudioFileSequence sequence = device.getActiveAudioFileSequence();
                        if (sequence != null) {
                            Collection<AudioFile> audioFiles = sequence.getAudioFiles();
                            int fileCount = audioFiles.size();
                            int fileNumber = 0;
                            for (AudioFile audioFile : audioFiles) {
                                fileNumber++;
                                // Only the row under the click is tested. The loop still visits
                                // every later file but does nothing for them, because index no
                                // longer matches.
                                if (index == clickedIndex) {
                                    // Same vertical centring as in paint, rebuilt from the row
                                    // index because no y is carried through the loop.
                                    int imageY = index * heightPerFile + heightPerFileHalf - imageHeightHalf;
                                    if (withinImageBounds(e, trashX, imageY)) {
                                        // Deletion happens only after the user confirms with OK.
                                        if (Dialog.okCancel(FileSequenceDialog.this, "Delete Audio File",
                                                "The Audio File '" + audioFile + "' will be deleted.")) {
                                            device.deleteAudioFile(audioFile);
                                        }
                                    } else if (fileNumber < fileCount && withinImageBounds(e, triangleDownX, imageY)) {
                                        // The down arrow calls incrementAudioFilePosition and the
                                        // up arrow calls decrementAudioFilePosition for this file
                                        // in its sequence.
                                        device.incrementAudioFilePosition(sequence, audioFile);
                                    } else if (fileNumber > 1 && withinImageBounds(e, triangleUpX, imageY)) {
                                        device.decrementAudioFilePosition(sequence, audioFile);
                                    }
                                }
                                index++;
                            }
                        }
                    }
                }
            }

            private boolean withinImageBounds(MouseEvent e, int imageX, int imageY) {
                int x = e.getX();
                int y = e.getY();
                // The box is half-open on both axes. Its height is twice the rounded-down half, so
                // for a 15 px icon imageHeightHalf is 7 and the box covers 14 rows.
                return (x >= imageX && x < imageX + imageWidth) && (y >= imageY && y < imageY + 2 * imageHeightHalf);
            }
        });
    }

    /**
     * Saves the dialog's current bounds for the next dialog to restore in initGui. It is called
     * both when the dialog is hidden and when its project closes.
     */
    private void storeSettings() {
        this.settings.setFileSequenceDialogLocationX(getX());
        this.settings.setFileSequenceDialogLocationY(getY());
        this.settings.setFileSequenceDialogWidth(getWidth());
        this.settings.setFileSequenceDialogHeight(getHeight());
        this.settings.store();
    }

    /**
     * Creates the map on first use, so getInstance and both close paths share one map.
     */
    private static Map<AudioProject, FileSequenceDialog> getFileSequenceDialogInstances() {
        if (projectToDialogInstancesMap == null) {
            projectToDialogInstancesMap = new HashMap<AudioProject, FileSequenceDialog>();
        }
        return projectToDialogInstancesMap;
    }

    /**
     * Returns the project's existing dialog, or builds and stores one. It does not show the
     * dialog, which the caller must do.
     */
    public static FileSequenceDialog getInstance(AudioProject project) {
        FileSequenceDialog ret = getFileSequenceDialogInstances().get(project);
        if (ret == null) {
            ret = new FileSequenceDialog(project);
            getFileSequenceDialogInstances().put(project, ret);
        }
        return ret;
    }
}
