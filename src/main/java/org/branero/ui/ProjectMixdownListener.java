package org.branero.ui;

import java.io.File;

/**
 * The project mixdown listener
 */
public interface ProjectMixdownListener {

    /**
     * The mixdown has started
     * @param file The output file
     * @param audioFileFormatType The audio file format type
     * @param startFrame the start frame
     * @param endFrame the end frame
     */
    void mixdownStarted(File file, ProjectMixdown.AudioFileFormatType audioFileFormatType, long startFrame, long endFrame);

    /**
     * The mixdown was updated
     * @param currentFrame the current frame
     */
    void mixdownUpdated(long currentFrame);
    
    /**
     * The mixdown was finished
     * @param endFrame the last frame handled
     */
    void mixdownFinished(long endFrame);
}
