/*
 * Deprecated level meter callbacks: start, LevelEvent updates, stop, close.
 */
package org.branero.ui;

@Deprecated
public interface LevelListener {

    void levelMeterStart();

    void levelMeterUpdate(LevelEvent levelEvent);

    void levelMeterStop(long framePosition);

    void levelMeterClose();

}
