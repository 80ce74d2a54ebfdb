/*
 * Keeps the size and screen position of the file sequence dialog as one lazily loaded shared
 * instance. The first getInstance call reads a serialized object through ObjectStore and falls
 * back to defaults of 700 by 300 at position 0,0 when the read yields null. store writes the
 * instance to the settings directory under the same file name. Read and write failures are
 * rethrown as IllegalStateException.
 */
package org.branero.devices.recording;

import java.io.IOException;
import java.io.Serializable;

import org.branero.model.ObjectStore;

public class RecordingSettings implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String PROPS_FILE = "recording.properties";
    /**
     * Filled by the first getInstance call and then returned unchanged.
     */
    private static RecordingSettings instance;

    private int fileSequenceDialogWidth = 700;
    private int fileSequenceDialogHeight = 300;
    /**
     * The location fields have no initializer, so a fresh instance starts at 0,0.
     */
    private int fileSequenceDialogLocationX;
    private int fileSequenceDialogLocationY;

    public static RecordingSettings getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public void store() {
        try {
            ObjectStore.storeInSettingsDirectory(this, PROPS_FILE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RecordingSettings load() {
        RecordingSettings ret;
        try {
            // A stored object of another type fails the cast, and the catch below turns that into
            // an IllegalStateException.
            ret = (RecordingSettings) ObjectStore.read(PROPS_FILE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A null result, meaning nothing was read, gives default settings.
        if (ret == null) {
            ret = new RecordingSettings();
        }
        return ret;
    }

    public int getFileSequenceDialogWidth() {
        return fileSequenceDialogWidth;
    }

    public void setFileSequenceDialogWidth(int fileSequenceDialogWidth) {
        this.fileSequenceDialogWidth = fileSequenceDialogWidth;
    }

    public int getFileSequenceDialogHeight() {
        return fileSequenceDialogHeight;
    }

    public void setFileSequenceDialogHeight(int fileSequenceDialogHeight) {
        this.fileSequenceDialogHeight = fileSequenceDialogHeight;
    }

    public int getFileSequenceDialogLocationX() {
        return fileSequenceDialogLocationX;
    }

    public void setFileSequenceDialogLocationX(int fileSequenceDialogLocationX) {
        this.fileSequenceDialogLocationX = fileSequenceDialogLocationX;
    }

    public int getFileSequenceDialogLocationY() {
        return fileSequenceDialogLocationY;
    }

    public void setFileSequenceDialogLocationY(int fileSequenceDialogLocationY) {
        this.fileSequenceDialogLocationY = fileSequenceDialogLocationY;
    }

}
