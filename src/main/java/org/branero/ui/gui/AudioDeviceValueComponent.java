/*
 * Builds a vertical box showing one device value. init picks a builder by runtime type, and an
 * unknown type gets only a name label. Each builder links both ways: a Swing listener pushes user
 * edits into the value, and an AudioDeviceValueListener copies changes of the value back into the
 * widget.
 */
package org.branero.ui.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.branero.model.AudioDevice;
import org.branero.model.AudioDeviceValue;
import org.branero.model.AudioDeviceValueListener;
import org.branero.model.BooleanAudioDeviceValue;
import org.branero.model.EnumAudioDeviceValue;
import org.branero.model.FloatAudioDeviceValue;
import org.branero.model.IntAudioDeviceValue;
import org.branero.model.StringAudioDeviceValue;

/**
 * A swing component for an {@link AudioDeviceValue}.
 * 
 * The graphical representation depends on the type of 
 * the audio device value, e.g. a {@link FloatAudioDeviceValue} will produce
 * a {@link LabeledRotaryPotentiometerComponent}, while a {@link BooleanAudioDeviceValue} will
 * produce a {@link LightEmittingDiodeCheckBox}.
 */
public class AudioDeviceValueComponent extends Box
{
	private static final long serialVersionUID = 1L;
	
	private AudioDeviceValue audioDeviceValue;
	
	public AudioDeviceValueComponent(AudioDeviceValue audioDeviceValue)
	{
		super(BoxLayout.Y_AXIS);
		this.audioDeviceValue = audioDeviceValue;
		init();
	}
	
	private void init()
	{
		setOpaque(false);
		if(audioDeviceValue instanceof FloatAudioDeviceValue)
			createComponent((FloatAudioDeviceValue)audioDeviceValue);
		else if(audioDeviceValue instanceof IntAudioDeviceValue)
			createComponent((IntAudioDeviceValue)audioDeviceValue);
		else if(audioDeviceValue instanceof BooleanAudioDeviceValue)
			createComponent((BooleanAudioDeviceValue)audioDeviceValue);
		else if(audioDeviceValue instanceof EnumAudioDeviceValue)
			createComponent((EnumAudioDeviceValue<?>)audioDeviceValue);
		else if(audioDeviceValue instanceof StringAudioDeviceValue)
			createComponent((StringAudioDeviceValue)audioDeviceValue);
		else
			add(createLabel(audioDeviceValue.getName()));
	}

	private void createComponent(final FloatAudioDeviceValue facv)
	{
		// A float value's mid value goes straight to the labeled potentiometer, together with its
		// name.
		final LabeledRotaryPotentiometerComponent comp = new LabeledRotaryPotentiometerComponent(facv.getName(), facv.getMidValue());
		RotaryPotentiometerImageComponent poti = comp.getPotentiometer();
		poti.setUnit(facv.getUnit());
		poti.setScale(facv.getScale());
		add(comp);
		
		// Limits are applied only when the value defines them; otherwise the potentiometer keeps
		// its own.
		Float minValue = facv.getMinValue();
		if(minValue != null)
			poti.setMinValue(minValue);
		Float maxValue = facv.getMaxValue();
		if(maxValue != null)
			poti.setMaxValue(maxValue);

		// The current value is shown only after unit, scale and limits are in place.
		comp.setValue(facv.getValue());
		poti.addValueChangeListener(new RotaryPotentiometerValueChangeListener()
		{
			@Override
			public void rotaryPotentiometerValueChanged(float newValue, float oldValue)
			{
				facv.setValue(newValue);
			}
		});
		
		// Mirrors changes to the value that come from anywhere other than this knob.
		facv.addAudioDeviceValueListener(new AudioDeviceValueListener()
		{
			@Override
			public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue)
			{
				comp.setValue(facv.getValue());
			}
		});
	}

	private void createComponent(final IntAudioDeviceValue iacv)
	{
		// Converts the Integer mid value to Float and keeps null when none is set.
		Float mid = iacv.getMidValue() == null ? null : iacv.getMidValue().floatValue();
		final LabeledRotaryPotentiometerComponent comp = new LabeledRotaryPotentiometerComponent(iacv.getName(), mid);
		RotaryPotentiometerImageComponent poti = comp.getPotentiometer();
		poti.setUnit(iacv.getUnit());
		// Integral mode sets the knob up for whole numbers, as the casts below expect.
		poti.setIntegralValue(true);
		add(comp);
		
		Integer minValue = iacv.getMinValue();
		if(minValue != null)
			poti.setMinValue(minValue);
		Integer maxValue = iacv.getMaxValue();
		if(maxValue != null)
			poti.setMaxValue(maxValue);

		comp.setValue(iacv.getValue());
		poti.addValueChangeListener(new RotaryPotentiometerValueChangeListener()
		{
			@Override
			public void rotaryPotentiometerValueChanged(float newValue, float oldValue)
			{
				// The cast truncates toward zero, so 2.9f becomes 2 and -2.9f becomes -2.
				iacv.setValue((int)newValue);
			}
		});
		
		iacv.addAudioDeviceValueListener(new AudioDeviceValueListener()
		{
			@Override
			public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue)
			{
				comp.setValue(iacv.getValue());
			}
		});
	}

	private void createComponent(final BooleanAudioDeviceValue bacv)
	{
		final JCheckBox check = new LightEmittingDiodeCheckBox(bacv.getName(), bacv.getValue(), 8, 8);
		check.setAlignmentX(Box.CENTER_ALIGNMENT);
		bacv.addAudioDeviceValueListener(new AudioDeviceValueListener()
		{
			@Override
			public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue)
			{
				check.setSelected(bacv.getValue());
			}
		});
		// Swing fires ActionEvents for user clicks but not for setSelected, so the model-driven
		// update above does not write back into the value.
		check.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				bacv.setValue(check.isSelected());
			}
		});
		add(check);
	}

	private void createComponent(final EnumAudioDeviceValue<?> eacv)
	{
		final JComboBox<?> combo = CommonComponentFactory.createComboBox(eacv.getOptions());
		// The item is selected before the action listener is added, because setSelectedItem fires
		// action events and would otherwise write the starting value straight back.
		combo.setSelectedItem(eacv.getValue());
		combo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// This assumes the options are enum constants. The value is set from the chosen
				// constant's name.
				eacv.setValueAsString(((Enum<?>)combo.getSelectedItem()).name());
			}
		});
		add(createLabel(eacv.getName()));
		add(combo);
		// The value's text is shown as a tooltip on both the box and the combo, and it is
		// refreshed on every change.
		String value = eacv.getValueAsString();
		setToolTipText(value);
		combo.setToolTipText(value);
		
		eacv.addAudioDeviceValueListener(new AudioDeviceValueListener()
		{
			@Override
			public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue)
			{
				String value = eacv.getValueAsString();
				AudioDeviceValueComponent.this.setToolTipText(value);
				combo.setToolTipText(value);
				combo.setSelectedItem(eacv.getValue());
			}
		});
	}

	private void createComponent(final StringAudioDeviceValue sacv)
	{
		final JTextField textField = new JTextField(sacv.getValueAsString());
		textField.setAlignmentX(Box.CENTER_ALIGNMENT);
		textField.setHorizontalAlignment(JTextField.CENTER);
		// The preferred size is copied and only the maximum width is lifted, so BoxLayout
		// stretches the field sideways but keeps its height.
		Dimension dim = new Dimension(textField.getPreferredSize());
		dim.width = Integer.MAX_VALUE;
		textField.setMaximumSize(dim);
		textField.setBorder(null);
		textField.setOpaque(false);
		add(createLabel(sacv.getName()));
		add(textField);
		// The value is updated after every key release. Blank or whitespace-only text such as "  "
		// is stored as null.
		textField.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				String text = textField.getText();
				if(text.trim().isEmpty())
					text = null;
				sacv.setValueAsString(text);
			}
		});
		sacv.addAudioDeviceValueListener(new AudioDeviceValueListener()
		{
			@Override
			public void audioDeviceValueChanged(AudioDevice audioDevice, AudioDeviceValue audioDeviceValue, String oldValue, String newValue)
			{
				String value = sacv.getValueAsString();
				// The field text is replaced by the value's text on each change of the value.
				textField.setText(value);
			}
		});
	}

	/**
	 * The label is centered so it lines up with the centered widgets in the vertical box.
	 */
	private static JLabel createLabel(String text)
	{
		JLabel label = new JLabel(text);
		label.setAlignmentX(Box.CENTER_ALIGNMENT);
		return label;
	}
}
