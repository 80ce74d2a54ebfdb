package org.branero.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A light emitting diode matrix
 */
public class LightEmittingDiodeMatrix {

    /** The led arrays in this light emitting diode matrix */
    private final List<LightEmittingDiodeArray> ledArrays = new ArrayList<>();

    /** The number of arrays */
    private final int arrayCount;

    /** The base colors */
    private final int[] arrayBaseColors;

    /** The LED width and height */
    private final int ledWidth, ledHeight;

    /**
     * Builds all arrayCount LED arrays up front. The count is fixed afterwards, so valid array
     * indexes are 0 to arrayCount - 1.
     */
    public LightEmittingDiodeMatrix(final int arrayCount, final int[] arrayBaseColors, final int ledWidth, final int ledHeight) {
        this.arrayCount = arrayCount;
        this.arrayBaseColors = arrayBaseColors;
        this.ledWidth = ledWidth;
        this.ledHeight = ledHeight;

        init();
    }

    /**
     * Initializes this light emitting diode matrix.
     */
    private void init() {
        // A zero or negative arrayCount leaves the matrix empty. Every index-based call then
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < arrayCount; i++) {
            // Every array receives the same base color array reference; no copy is made here.
            final LightEmittingDiodeArray ledArray = new LightEmittingDiodeArray(arrayBaseColors, ledWidth, ledHeight);
            ledArrays.add(ledArray);
        }
    }
    
    /**
     * Gets the LED arrays in this light emitting diode matrix
     * @return An unmodifiable view of the LED arrays
     */
    public Collection<LightEmittingDiodeArray> getLedArrays() {
        // The view is live: it reflects the list, but callers cannot add or remove arrays through
        // it.
        return Collections.unmodifiableCollection(ledArrays);
    }

    /**
     * Sets a light emitting diode array's value
     * @param arrayIndex The array index
     * @param value The value in percent in range 0f to 1f
     */
    public void setLedArrayValue(final int arrayIndex, final float value) {
        ledArrays.get(arrayIndex).setLedValue(value);
    }

    /**
     * Sets a light emitting diode array's single LED value
     * @param arrayIndex The array index
     * @param value The value in percent in range 0f to 1f
     */
    public void setLedArraySingleValue(final int arrayIndex, final float value) {
        ledArrays.get(arrayIndex).setLedSingleValue(value);
    }

    /**
     * Sets a light emitting diode array's value
     * @param arrayIndex The array index
     * @param value The value in percent in range 0f to 1f
     * @param singleValue The value of a single LED in the LED array for displaying a holding
     * peak value
     */
    public void setLedArrayValue(final int arrayIndex, final float value, final float singleValue) {
        // Both values go to the same array, the bar value first and then the held single LED.
        final LightEmittingDiodeArray lightEmittingDiodeArray = ledArrays.get(arrayIndex);
        lightEmittingDiodeArray.setLedValue(value);
        lightEmittingDiodeArray.setLedSingleValue(singleValue);
    }

    /**
     * Access to a specific light emitting diode array
     * @param arrayIndex The array index
     * @return The light emitting diode array
     */
    public LightEmittingDiodeArray getLightEmittingDiodeArray(final int arrayIndex) {
        return ledArrays.get(arrayIndex);
    }
}
