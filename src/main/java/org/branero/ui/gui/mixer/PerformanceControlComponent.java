/*
 * Horizontal transport bar for an audio project: start, record and stop buttons, a current-time
 * and a total-time label, and a slider whose units are frames. Project events keep the slider
 * maximum in line with the project length. They also move the thumb on position changes, except
 * while the user is dragging it, which the userIsSeeking flag marks. Each track's
 * recording-selection event swaps the start button for the record button. As a PerformanceListener
 * it marks the buttons selected while a performance runs and turns seeking off during recording;
 * starting first copies the slider value into the project frame position, then starts the
 * performance manager.
 */
package org.branero.ui.gui.mixer;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.branero.io.AudioIOException;
import org.branero.model.AudioProject;
import org.branero.model.AudioProjectAdapter;
import org.branero.model.AudioTrack;
import org.branero.model.AudioTrackAdapter;
import org.branero.model.PerformanceListener;
import org.branero.model.PerformanceManager;
import org.branero.ui.gui.Dialog;
import org.branero.ui.gui.ImageButtonComponent;
import org.branero.ui.gui.ImageSliderComponent;

public class PerformanceControlComponent extends Box implements PerformanceListener
{
    private static final long serialVersionUID = 1L;

    private final AudioProject project;
    private final PerformanceManager performanceManager;
    /**
     * True from a mouse press on the slider until its release. While true, frame-position events
     * from the project are ignored, so the thumb is not moved under the user's mouse while
     * gatherSliderValues pushes positions into the project.
     */
    private boolean userIsSeeking;

    /**
     * Frame value of the last time shown by gatherSliderValues, rounded down to a whole second. It
     * starts at 0, so positions within the first second do not refresh the label.
     */
    private int lastSliderValue;
    private ImageSliderComponent slider;
    private JLabel timeLabel;
    private JLabel maxTimeLabel;
    private ImageButtonComponent startButton;
    private ImageButtonComponent recordingButton;
    private JComponent stopButton;
    /**
     * Frames per second from the project's audio format, read once. It is used to turn frame
     * positions into seconds.
     */
    private float frameRate;

    public PerformanceControlComponent(AudioProject project)
    {
        super(BoxLayout.X_AXIS);

        this.project = project;
        this.performanceManager = project.getPerformanceManager();
        // Must be set before init, because init calls setSliderAndTimeMaximum, which divides by
        // the frame rate.
        this.frameRate = project.getAudioFormat().getFrameRate();

        init();
    }

    private void init()
    {
        setOpaque(false);

        this.startButton = new ImageButtonComponent("org/branero/ui/gui/mixer/playback-item.png");
        startButton.setToolTipText("Start playback from the current frame position (key p or b to start from beginning)");
        add(startButton);

        startButton.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent event)
            {
                // The button is selected only while a performance runs (see performanceStarted),
                // so a click then does not start it a second time.
                if (startButton.isSelected())
                {
                    return;
                }
                start();
            }
        });

        this.recordingButton = new ImageButtonComponent("org/branero/ui/gui/mixer/recording-item.png");
        recordingButton.setToolTipText("Start recording at the current frame position (key p or b to start from beginning)");
        // Starts hidden; the track listener below shows it in place of the start button when a
        // track is selected for recording.
        recordingButton.setVisible(false);
        add(recordingButton);

        recordingButton.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent event)
            {
                if (recordingButton.isSelected())
                {
                    return;
                }
                start();
            }
        });


        this.stopButton = new ImageButtonComponent("org/branero/ui/gui/mixer/stop-item.png");
        stopButton.setToolTipText("Stop the currently running playback or recording performance (key s or escape. To toggle start and stop use space or enter)");
        add(stopButton);

        stopButton.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent event)
            {
                performanceManager.stop();
            }
        });

        this.timeLabel = new JLabel();
        timeLabel.setToolTipText("This is the current playback time of the current slider frame position (displayed in minutes and seconds).");
        Font font = timeLabel.getFont();
        // Both time labels share this font, four points larger than the default label font.
        Font greaterFont = new Font(font.getName(), font.getStyle(), font.getSize() + 4);
        timeLabel.setFont(greaterFont);
        add(timeLabel);

        this.maxTimeLabel = new JLabel();
        maxTimeLabel.setToolTipText("This is the maximum playback durance of the project (displayed in minutes and seconds).");
        maxTimeLabel.setFont(greaterFont);
        add(maxTimeLabel);

        slider = new ImageSliderComponent("org/branero/ui/gui/mixer/layered-slider.ci");
        add(slider);

        MouseAdapter sliderMouseAdapter = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // The slider is disabled during recording, so presses, drags and releases are
                // ignored then.
                if (!slider.isEnabled())
                {
                    return;
                }

                userIsSeeking = true;

                gatherSliderValues();
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (!slider.isEnabled())
                {
                    return;
                }

                // The final position is pushed before the flag is cleared, so the project event it
                // causes does not move the thumb back.
                gatherSliderValues();

                userIsSeeking = false;
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                if (!slider.isEnabled())
                {
                    return;
                }

                gatherSliderValues();
            }
        };

        slider.addMouseListener(sliderMouseAdapter);
        slider.addMouseMotionListener(sliderMouseAdapter);

        setSliderAndTimeMaximum();
        // Clamps a stored position that lies past the end of the project to the last frame.
        setSliderAndTimeValue(Math.min(project.getFramePosition(), project.getMaxFrame()));

        // A single adapter instance is shared by all tracks so that audioTrackRemoved can
        // unregister the same object.
        final AudioTrackAdapter trackChangeAdapter = new AudioTrackAdapter()
        {
            @Override
            public void audioTrackSelectedForRecordingChanged(AudioTrack audioTrack, boolean oldValue, boolean selected)
            {
                startButton.setVisible(!selected);
                recordingButton.setVisible(selected);

                if (selected)
                {
                    recordingButton.grabFocus();
                }
                else
                {
                    startButton.grabFocus();
                }
            }
        };

        for (AudioTrack track : project.getAudioTracks())
        {
            track.addAudioTrackChangeListener(trackChangeAdapter);
        }

        project.addAudioProjectChangeListener(new AudioProjectAdapter()
        {
            @Override
            public void audioTrackAdded(AudioTrack track)
            {
                setSliderAndTimeMaximum();

                track.addAudioTrackChangeListener(trackChangeAdapter);
            }

            @Override
            public void audioTrackRemoved(AudioTrack track)
            {
                setSliderAndTimeMaximum();

                track.removeAudioTrackChangeListener(trackChangeAdapter);
            }

            @Override
            public void audioProjectFrameLengthChanged()
            {
                setSliderAndTimeMaximum();
            }

            @Override
            public void audioProjectFramePositionChanged(long oldFramePosition, long newFramePosition) throws IOException
            {
                // While the user drags, gatherSliderValues already drives the position, and the
                // slider keeps the thumb where the mouse is.
                if (!userIsSeeking)
                {
                    setSliderAndTimeValue(newFramePosition);
                }
            }
        });

        performanceManager.addPerformanceListener(this);
    }

    public void performanceStarted()
    {
        startButton.setSelected(true);
        // Both buttons are selected, whichever is visible, so clicks on either are ignored until
        // the performance ends.
        recordingButton.setSelected(true);

        // Seeking stays possible during playback but not during recording.
        slider.setEnabled(!performanceManager.isRecording());

        stopButton.grabFocus();
    }

    public void performanceUpdated()
    {
    }

    public void performanceStopped()
    {
        // Recomputes the maximum and, if the slider lies beyond it, clamps the slider and the time
        // label.
        setSliderAndTimeMaximum();

        startButton.setSelected(false);
        recordingButton.setSelected(false);

        slider.setEnabled(true);
    }

    public void performanceFinished()
    {
        // A null collection means there are no errors to show; otherwise each error gets its own
        // message dialog.
        Collection<Throwable> errors = performanceManager.getLastPerformanceErrors();

        if (errors != null)
        {
            for (Throwable error : errors)
            {
                Dialog.message(this, "Error while performing", error);
            }
        }

        startButton.setSelected(false);
        recordingButton.setSelected(false);

        slider.setEnabled(true);
    }

    private void start()
    {
        try
        {
            // Playback or recording begins at the thumb position rather than at whatever position
            // the project held before.
            project.setFramePosition(slider.getValue());

            performanceManager.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Dialog.message(this, "IO Error while starting Recording/Playback", e);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            Dialog.message(this, "Error while starting Recording/Playback", e);
        }
        catch (AudioIOException e)
        {
            e.printStackTrace();
            Dialog.message(this, "Audio Mixer Error while starting Recording/Playback", e);
        }
    }

    private void updateTimeLabel(long framePosition)
    {
        // Whole seconds only: at 44100 frames per second, frame 132300 gives 132300 / 44100 = 3,
        // shown as "00:03".
        long currentSecond = framePosition / (long) frameRate;

        timeLabel.setText(formatTime(currentSecond));
    }

    private void setSliderAndTimeValue(long value)
    {
        // The slider works in ints, so frame values are narrowed here.
        slider.setValue((int) value);
        updateTimeLabel(value);
    }

    private void setSliderAndTimeMaximum()
    {
        long frameLength = project.getMaxFrame();

        slider.setMaximum((int) frameLength);

        // For example, 2,646,000 frames at 44100 frames per second give 60.0 seconds, shown as
        // "/01:00".
        float seconds = frameLength / frameRate;

        maxTimeLabel.setText("/" + formatTime((long) seconds));

        // After the project gets shorter, the thumb and time label are pulled back to the new end.
        if (slider.getValue() > frameLength)
        {
            setSliderAndTimeValue(frameLength);
        }
    }

    private static String formatTime(long seconds)
    {
        // Minutes are padded to two digits but not capped: 3725 seconds give 62 minutes and 5
        // seconds, shown as "62:05".
        long min = seconds / 60;
        long sec = seconds % 60;

        return (min < 10 ? "0" : "") + min + ':' + (sec < 10 ? "0" : "") + sec;
    }

    /**
     * Runs on every slider press, drag and release. Each call moves the project to the slider
     * frame; the time label changes only when the whole second changes.
     */
    private void gatherSliderValues()
    {
        int newValue = slider.getValue();

        try
        {
            project.setFramePosition(newValue);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Dialog.message(this, "IO Error", e);
        }

        // round down to whole seconds so the time label only changes once per second
        newValue = (int) (newValue / frameRate);
        // For example, at 44100 frames per second, slider value 100000 becomes 2 seconds and then
        // 88200. The label shows "00:02" until the value passes 132299.
        newValue = (int) (newValue * frameRate);

        if (lastSliderValue != newValue)
        {
            lastSliderValue = newValue;

            updateTimeLabel(lastSliderValue);
        }
    }

}
