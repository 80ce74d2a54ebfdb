/*
 * Manages a row of LEDs, one per base color, driven by two fractions that are turned into LED
 * counts. setLedValue lights a bar made of the first LEDs, and setLedSingleValue additionally
 * lights one LED. refreshLedValues reapplies both states, and it runs only when either integer
 * count changes.
 */
package org.branero.ui;

import java.util.ArrayList;
import java.util.List;

public class LightEmittingDiodeArray {

    private final List<LightEmittingDiode> ledArray = new ArrayList<>();

    private final int[] arrayBaseColors;
    private final int ledCount;
    private final int ledWidth; // width of one LED
    private final int ledHeight; // height of one LED

    /**
     * value between 0..1
     */
    private float ledValue;

    /**
     * value between 0..1
     */
    private float ledSingleValue;

    private int enabledCount;
    private int enabledNumber;

    public LightEmittingDiodeArray(int[] arrayBaseColors, int ledWidth, int ledHeight) {

        super();

        this.arrayBaseColors = arrayBaseColors;
        this.ledCount = arrayBaseColors.length;
        this.ledWidth = ledWidth;
        this.ledHeight = ledHeight;

        init();

    }

    private void init() {

        for (int baseColor : arrayBaseColors) {

            LightEmittingDiode led = new LightEmittingDiode(baseColor, ledWidth, ledHeight);
            ledArray.add(led);
        }
    }

    /**
     * count is 1-based, so the LED at 0-based index i is lit when i+1 is at most enabledCount or
     * equals enabledNumber. Example with 10 LEDs, enabledCount 3 and enabledNumber 5: indexes 0 to
     * 2 and 4 are on. An enabledNumber of 0 lights nothing extra.
     */
    private void refreshLedValues() {

        int count = 0;
        for (LightEmittingDiode led : ledArray) {
            count++;

            boolean enable = (count <= enabledCount);
            if (enable && !led.isLedEnabled()) {
                led.setLedEnabled(true);
            } else if (!enable && led.isLedEnabled()) {
                led.setLedEnabled(false);
            }

            if (enabledNumber == count) {
                led.setLedEnabled(true);
            }
        }

    }

    /*
     * getter / setter
     */

    /**
     * @return the ledValue
     */
    public float getLedValue() {
        return ledValue;
    }

    /**
     * @param value the ledValue to set
     */
    public void setLedValue(float value) {
        this.ledValue = value;
        // The cast truncates toward zero: 10 LEDs at 0.35 give 3. Values of 1 or more light every
        // LED, and values at or below zero light none.
        int newEnabledCount = (int) (ledCount * value);
        if (enabledCount != newEnabledCount) {
            enabledCount = newEnabledCount;
            refreshLedValues();
        }
    }

    public float getLedSingleValue() {
        return ledSingleValue;
    }

    public void setLedSingleValue(float ledSingleValue) {

        this.ledSingleValue = ledSingleValue;
        int newEnabledNumber = (int) (ledCount * ledSingleValue);
        if (newEnabledNumber != enabledNumber) {
            enabledNumber = newEnabledNumber;
            refreshLedValues();
        }
    }

    public LightEmittingDiode getLightEmittingDiode(int index) {
        return ledArray.get(index);
    }

}
