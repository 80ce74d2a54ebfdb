/*
 * Key dispatcher that turns plain key presses in the recorder window into transport, position and
 * track commands on the active project. dispatchKeyEvent hands each event to handleEvent and shows
 * IO and mixer failures in error dialogs. handleEvent filters by event type, focus location and
 * modifiers before it switches on the key. Digit keys are collected by toggleTrackSelection into a
 * track number, which a short-lived timer thread then resolves. The event thread and that timer
 * share the pending digits in typedKeys under the instance lock.
 */
package org.branero.ui.gui.mixer;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.branero.io.AudioIOException;
import org.branero.model.AudioProject;
import org.branero.model.AudioTrack;
import org.branero.model.PerformanceManager;
import org.branero.ui.gui.Dialog;

public class KeyEventManager
        implements KeyEventDispatcher {

    private final GuiAudioRecorder guiAudioRecorder;

    /**
     * Digits typed in the current sequence. It is null when no sequence is pending and non-null
     * while that sequence's timer thread is waiting.
     */
    private StringBuilder typedKeys;

    public KeyEventManager(final GuiAudioRecorder guiAudioRecorder) {
        this.guiAudioRecorder = guiAudioRecorder;
    }

    /**
     * Returning true consumes the event. After an IO or mixer error the message is shown and false
     * lets normal dispatch go on, while reflection errors are rethrown as unchecked exceptions.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent evt) {
        try {
            return handleEvent(evt);
        } catch (IOException ex) {
            ex.printStackTrace();
            Dialog.message(guiAudioRecorder, "IO Error", ex);
            return false;
        } catch (InstantiationException ex) {
            throw new IllegalStateException(ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        } catch (AudioIOException ex) {
            ex.printStackTrace();
            Dialog.message(guiAudioRecorder, "Audio Mixer Error", ex);
            return false;
        }
    }

    /**
     * Returns true only for keys it fully handled. Arrows, digits and ignored keys return false,
     * so the focused component still receives them.
     */
    private boolean handleEvent(KeyEvent e)
            throws IOException, InstantiationException, IllegalAccessException, AudioIOException {
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();
            // Presses are ignored when focus is outside the recorder window or inside a dialog.
            if (!hasSameParentFrame(focusOwner)) {
                return false;
            }
            // Text fields keep all their keys, so typing into them never triggers a command.
            if (focusOwner instanceof JTextField) {
                return false;
            }

            AudioProject audioProject = guiAudioRecorder.getAudioProjectLifecycleManager().getActiveAudioProject();
            int modifiersEx = e.getModifiersEx();
            // Only plain presses count. Any held modifier such as Shift or Ctrl makes modifiersEx
            // non-zero and skips every shortcut.
            if (audioProject != null && modifiersEx == 0) {
                int keyCode = e.getKeyCode();
                PerformanceManager performanceManager = audioProject.getPerformanceManager();
                switch (keyCode) {
                    case KeyEvent.VK_UP:
                        audioProject.setFramePosition(0);
                        break;
                    case KeyEvent.VK_DOWN:
                        long maxFrame = audioProject.getMaxFrame();
                        audioProject.setFramePosition(maxFrame);
                        break;
                    case KeyEvent.VK_LEFT:
                        audioProject.decrementFramePosition();
                        break;
                    case KeyEvent.VK_RIGHT:
                        audioProject.incrementFramePosition();
                        break;
                    case KeyEvent.VK_SPACE:
                        performanceManager.toggleStart();
                        return true;
                    // Escape is consumed only when it stops a running performance; otherwise it
                    // breaks out and returns false.
                    case KeyEvent.VK_ESCAPE:
                        if (performanceManager.isRunning()) {
                            performanceManager.stop();
                        } else {
                            break;
                        }
                        return true;
                    case KeyEvent.VK_B:
                        performanceManager.startFromBeginning();
                        return true;
                    // P starts playback only when stopped; while running, the press falls through
                    // unconsumed.
                    case KeyEvent.VK_P:
                        if (performanceManager.isRunning()) {
                            break;
                        }
                        performanceManager.start();
                        return true;
                    case KeyEvent.VK_S:
                        performanceManager.stop();
                        return true;
                    case KeyEvent.VK_N:
                        audioProject.addNewAudioTrack();
                        return true;

                    default:
                        // Digits are matched by character rather than by key code, so any key that
                        // produces a digit character counts.
                        char keyChar = e.getKeyChar();

                        switch (keyChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                toggleTrackSelection(keyChar);
                                break;
                            default:
                                break;
                        }
                }
            }
        }
        return false;
    }

    /**
     * Walks up the parent chain. It returns true on reaching the recorder and false on first
     * meeting a JDialog or running out of parents.
     */
    private boolean hasSameParentFrame(Component component) {
        if (component instanceof JDialog) {
            return false;
        }
        if (component == guiAudioRecorder) {
            return true;
        } else if (component == null) {
            return false;
        } else {
            return hasSameParentFrame(component.getParent());
        }
    }

    /**
     * The first digit starts a sequence and its 750 ms timer, and digits that arrive before the
     * timer fires are appended. For example, '1' then '2' within the delay toggle track 12. The
     * method is synchronized with the timer's read, so a digit always lands in exactly one
     * sequence.
     */
    private synchronized void toggleTrackSelection(char keyChar) {
        if (typedKeys == null) {
            typedKeys = new StringBuilder();
            // collect further digits typed within the delay, then toggle the track with that number
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(750);
                        String typed;
                        // Taken and reset to null under the same lock as the appends, so the next
                        // digit starts a new sequence with its own timer and none is lost.
                        synchronized (KeyEventManager.this) {
                            typed = typedKeys.toString();
                            typedKeys = null;
                        }
                        // A parse failure, such as a sequence too long for an int, drops the
                        // sequence silently.
                        int number = Integer.parseInt(typed);
                        AudioProject audioProject = guiAudioRecorder.getAudioProjectLifecycleManager().getActiveAudioProject();
                        // Every track that carries the number is toggled, not just the first.
                        for (AudioTrack track : audioProject.getAudioTracks()) {
                            if (track.getNumber() == number) {
                                track.toggleSelectForRecording();
                            }
                        }
                    } catch (NumberFormatException e) {
                        // ignore
                    } catch (InterruptedException e) {
                        // can't do anything
                    } catch (IOException e) {
                        Dialog.message(this, "Track Selection: IO Error", e);
                    } catch (AudioIOException e) {
                        Dialog.message(this, "Track Selection: Audio Mixer Error", e);
                    }
                }
            }.start();
        }
        // This runs under the lock, and the timer reads under the same lock, so it always sees
        // this digit.
        typedKeys.append(keyChar);
    }
}
