package org.branero.ui;

/**
 * The peak programme meter visualizer interface
 */
public interface PeakProgrammeMeterVisualizer {

    /**
     * Updates the peak programme meter
     * @param peakProgrammeMeterEvent The event with the peak value informations
     */
    void updatePeakProgrammeMeter(PeakProgrammeMeterEvent peakProgrammeMeterEvent);
}
