/*
 * Callback receiving a knob's new and previous value whenever it changes.
 */
package org.branero.ui.gui;

public interface RotaryPotentiometerValueChangeListener {

	public void rotaryPotentiometerValueChanged(float newValue, float oldValue);
	
}
