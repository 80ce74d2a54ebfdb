package org.branero.ui.gui;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class LabeledRotaryPotentiometerComponent extends Box {
	private static final long serialVersionUID = 1L;
	
	private final RotaryPotentiometerImageComponent potentiometer;
	private final JLabel jlabel;
	
	public LabeledRotaryPotentiometerComponent(String label) {
		this(label, null);
	}

	/**
	 * Creates a labeled rotary potentiometer.
	 * @param label Label text under the potentiometer.
	 * @param mid If set, the potentiometer has 3 positions. The value <code>mid</code> is the middle value. If null, only 2 positions are rendered.
	 */
	public LabeledRotaryPotentiometerComponent(String label, Float mid) {
		super(BoxLayout.Y_AXIS);
		
		// A non-null mid selects the three-position knob with mid as its middle value. Otherwise
		// the two-position knob is used.
		if(mid != null) {
			potentiometer = RotaryPotentiometerImageComponent.createLabel3RotaryPotentiometerImageComponent();
			potentiometer.setMidValue(mid);
		}
		else {
			potentiometer = RotaryPotentiometerImageComponent.createLabel2RotaryPotentiometerImageComponent();
		}
		setOpaque(false); // make the box transparent
		
		add(potentiometer);
		jlabel = new JLabel(label);
		// Centers the label horizontally under the potentiometer in the vertical box.
		jlabel.setAlignmentX(Box.CENTER_ALIGNMENT);
		add(jlabel);
	}
	
	public void setValue(float value) {
        potentiometer.setValue(value);
        // The same formatted value goes on the box, the knob and the label, so hovering any part
        // shows it.
        String format = potentiometer.formatPrecise(value);
        setToolTipText(format);
        potentiometer.setToolTipText(format);
        jlabel.setToolTipText(format);
	}
	
	public RotaryPotentiometerImageComponent getPotentiometer() {
		return potentiometer;
	}
	
	public JLabel getLabel() {
		return jlabel;
	}

}
